package com.calrodex.fksarajevo

import android.content.Context
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

open class BaseFragment : Fragment() {
    var mApp: App? = null

    /**
     * True only while attached with a resolved App; check this before touching the activity or
     * mApp in async callbacks.
     */
    val isLive: Boolean
        get() = (mApp != null
                && lifecycleActivity != null
                && isAdded)

    @JvmName("isLiveNow")
    fun isLive() = isLive

    /** The activity the fragment is attached to. */
    val lifecycleActivity: FragmentActivity?
        get() = activity

    override fun onActivityCreated(savedInstanceState: Bundle?) {

        super.onActivityCreated(savedInstanceState)

        if (mApp == null) {
            // Fallbacks repeat the onAttach lookup; onAttach normally sets mApp first, so these
            // run only if it is still null.
            mApp = lifecycleActivity?.applicationContext as App
        }
    }

    override fun onAttach(context: Context) {

        super.onAttach(context)

        if (mApp == null) {
            mApp = context.applicationContext as App
        }
    }

    override fun onResume() {

        super.onResume()

        if (mApp == null) {
            mApp = lifecycleActivity?.applicationContext as App
        }
    }
}
