/*
 * Builds the settings screen. onCreateView inflates the layout and binds its views.
 * onActivityCreated then styles them, wires the notifications checkbox and the contact-us link,
 * and fills the sources list. Each entry in the app's sources map gets a switch row tagged with
 * its id, and toggling that switch reaches onCheckedChanged, which adds or removes the id through
 * SettingsManager. addSourceSwitches is called from onActivityCreated and from the first visible
 * hint, but builds rows only while the sources layout is empty, so the later call adds nothing.
 */
package com.calrodex.fksarajevo.fragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.SwitchCompat
import com.calrodex.fksarajevo.BaseFragment
import com.calrodex.fksarajevo.R
import com.calrodex.fksarajevo.activities.ContactUsActivity
import com.calrodex.fksarajevo.helpers.SettingsManager
import com.calrodex.fksarajevo.helpers.Utils

/**
 * A fragment representing the settings home screen
 *
 */
class SettingsFragment : BaseFragment(), CompoundButton.OnCheckedChangeListener {

    //region Fields
    private var sourcesLayout: LinearLayout? = null
    /**
     * These are assigned in onCreateView and read in onActivityCreated; reading one before
     * onCreateView has run throws UninitializedPropertyAccessException.
     */
    private lateinit var sourcesTitle: AppCompatTextView
    private lateinit var notificationsTitle: AppCompatTextView
    private lateinit var notificationsCheckBox: AppCompatCheckBox
    private lateinit var contactUsTitle: AppCompatTextView
    /**
     * Set on the first visible hint, so logEvent and the extra switch-building call run at most
     * once per fragment instance.
     */
    protected var viewLogged = false
    //endregion

    //region Lifecycle
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        Utils.log(TAG,"onActivityCreated")
        super.onActivityCreated(savedInstanceState)
        if(isLive) {
            sourcesTitle.typeface = Utils.getTypeface(requireActivity(), "typeface_bold")
            notificationsTitle.typeface = Utils.getTypeface(requireActivity(), "typeface_bold")
            notificationsCheckBox.typeface = Utils.getTypeface(requireActivity(), "typeface_regular")
            contactUsTitle.typeface = Utils.getTypeface(requireActivity(), "typeface_bold")
            contactUsTitle.setOnClickListener(View.OnClickListener {
                openContactUs(this, it)
            })
            // The stored value is applied before the listener is attached, so setting the initial
            // state does not write it back to settings.
            notificationsCheckBox.isChecked = SettingsManager.shouldShowNotifications(mApp!!)
            notificationsCheckBox.setOnCheckedChangeListener { buttonView, isChecked
                ->
                SettingsManager.setShowNotifications(mApp!!, isChecked)
            }
            addSourceSwitches(requireActivity().layoutInflater)
        }
    }

    /**
     * The tag read here is the source id stored on the switch in addSourceSwitches, so each switch
     * adds or removes only its own source.
     */
    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        if(isLive) {
            if (isChecked) {
                SettingsManager.addSource(requireActivity(), buttonView?.getTag().toString())
            } else {
                SettingsManager.removeSource(requireActivity(), buttonView?.getTag().toString())
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        Utils.log(TAG,"onCreate")
        super.onCreate(savedInstanceState)
        arguments?.let {
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        Utils.log(TAG,"onCreateView")
        val view = inflater.inflate(R.layout.fragment_settings, container, false)
        sourcesLayout = view.findViewById(R.id.settings_sources)
        sourcesTitle = view.findViewById(R.id.settings_sources_title)
        notificationsTitle = view.findViewById(R.id.settings_notifications_title)
        notificationsCheckBox = view.findViewById(R.id.settings_notifications_checkbox)
        contactUsTitle = view.findViewById(R.id.settings_contact_us_title)
        return view
    }

    /**
     * adds the source switches
     * @param inflater
     */
    fun addSourceSwitches(inflater: LayoutInflater?) {
        if(isLive) {
            // Rows are built only into an empty layout, which keeps the two callers from adding
            // duplicates; a null sourcesLayout compares unequal to 0 and builds nothing.
            if (sourcesLayout?.childCount == 0) {
                if (!mApp!!.sourcesMap.isEmpty()) {
                    val mySources = SettingsManager.getMySources(mApp!!)
                    val sourceIds = ArrayList<String>()
                    for (sourceId in mApp!!.sourcesMap.keys) {
                        sourceIds.add(sourceId)
                    }
                    // The map keys are copied and sorted so rows appear in id order whatever the
                    // map's iteration order, e.g. keys "klix" and "avaz" give the avaz row first.
                    sourceIds.sort()
                    for (sourceId in sourceIds) {
                        val item =
                            inflater?.inflate(
                                R.layout.switch_compat_layout,
                                null
                            ) as LinearLayout
                        val params =
                            LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT
                            )
                        // These margins are raw pixels, unlike the top padding below, which goes
                        // through dpToPx.
                        params.setMargins(50, 30, 50, 30)
                        item.layoutParams = params
                        val favicon: AppCompatImageView = item.findViewById(R.id.switch_favicon)
                        val faviconUrl: String = mApp!!.getSourceIcon(sourceId)
                        Utils.loadImageUrl(faviconUrl, favicon, false, null)
                        favicon.visibility = View.VISIBLE
                        val switchButton: SwitchCompat = item.findViewById(R.id.switch_text)
                        switchButton.tag = sourceId
                        val source = mApp!!.sourcesMap[sourceId]
                        // The double-bang throws if the map has no entry for the id or its display
                        // is null.
                        switchButton.text = source?.display!!
                        switchButton.textSize = 18f
                        switchButton.typeface =
                            Utils.getTypeface(requireActivity(), "typeface_regular")
                        switchButton.setPadding(0, Utils.dpToPx(mApp!!, 10), 0, 0)
                        // The initial state comes from the saved sources and is set before the
                        // listener is attached, so building a row never triggers addSource or
                        // removeSource.
                        switchButton.isChecked = mySources.contains(sourceId)
                        switchButton.setOnCheckedChangeListener(this)
                        (sourcesLayout as LinearLayout).addView(item)
                    }
                }
            }
        }
    }
    //endregion

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        Utils.log(TAG,"setUserVisibleHint")
        super.setUserVisibleHint(isVisibleToUser)
        // This hint can arrive before the view exists, which is why the switch build below is also
        // guarded by isLive.
        if (isVisibleToUser) {
            if (!viewLogged) {
                viewLogged = true
                mApp?.logEvent(TAG)
                if (isLive) {
                    addSourceSwitches(requireActivity().layoutInflater)
                }
            }
        }
    }

    companion object {

        val TAG = SettingsFragment::class.java.simpleName

        @JvmStatic
        fun newInstance() : SettingsFragment {
            return SettingsFragment().apply {
                arguments = Bundle().apply {}
            }
        }

        /**
         * The fragment is passed in explicitly because this private helper sits on the companion
         * object and has no instance of its own.
         */
        private fun openContactUs(settingsFragment: SettingsFragment, view: View?) {
            settingsFragment.startActivity(Intent(settingsFragment.activity, ContactUsActivity::class.java))
        }
    }
}
