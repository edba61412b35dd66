/*
 * Collects a free-text message and posts it as an Issue together with Utils.getUserId, which
 * creates and stores an id on first use. The send button is disabled for the duration of the
 * request. A successful status shows a toast and closes the screen. A failure or non-successful
 * status enables the button again so the user can retry.
 */
package com.calrodex.fksarajevo.activities

import android.os.Bundle
import android.widget.Toast
import com.calrodex.fksarajevo.BaseActivity
import com.calrodex.fksarajevo.R
import com.calrodex.fksarajevo.helpers.Utils
import com.calrodex.fksarajevo.models.pojo.Issue
import com.calrodex.fksarajevo.services.AppNetworkService
import com.calrodex.fksarajevo.services.ServiceGenerator
import com.google.firebase.crashlytics.FirebaseCrashlytics
import kotlinx.android.synthetic.main.activity_contact_us.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Sends the user's message, with the user's id, to the news server.
 */
class ContactUsActivity : BaseActivity() {

    companion object {
        val TAG = ContactUsActivity::class.java.simpleName
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_contact_us)
        mApp.logEvent(TAG)
        header_title.text = getString(R.string.label_contact_us)
        header_title.typeface = Utils.getTypeface(this, "typeface_bold")
        contact_send_btn.setOnClickListener { send() }
    }

    private fun send() {
        val message = contact_message.text.toString().trim()
        // The text is trimmed, so a whitespace-only message is rejected before any request is
        // made.
        if (message.isEmpty()) {
            Toast.makeText(this, R.string.message_contact_empty, Toast.LENGTH_LONG).show()
            return
        }
        // Only the failure path enables it again; the success path finishes the activity, so the
        // button is not needed after that.
        contact_send_btn.isEnabled = false
        ServiceGenerator.createService(AppNetworkService::class.java).sendIssue(Issue(Utils.getUserId(this), message))
            .enqueue(object : Callback<Void> {
                override fun onResponse(call: Call<Void>, response: Response<Void>) {
                    // With Callback<Void> there is no body to check, only the status. A non-2xx
                    // status reuses onFailure for the toast and the report.
                    if (!response.isSuccessful) {
                        onFailure(call, Exception("sendIssue() response.isSuccessful == false"))
                        return
                    }
                    Toast.makeText(this@ContactUsActivity, R.string.message_contact_sent, Toast.LENGTH_LONG).show()
                    mApp.logEvent("contact_us_sent")
                    finish()
                }

                override fun onFailure(call: Call<Void>, t: Throwable) {
                    contact_send_btn.isEnabled = true
                    Toast.makeText(this@ContactUsActivity, R.string.message_server_error, Toast.LENGTH_LONG).show()
                    FirebaseCrashlytics.getInstance().recordException(t)
                }
            })
    }
}
