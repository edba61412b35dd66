/*
 * Gives fragments a nullable App reference, set by whichever of onAttach, onActivityCreated or
 * onResume runs first. Subclasses check isLive before touching the app or the activity.
 */
package com.calrodex.fksarajevo

import android.content.Context
import android.os.Bundle
import androidx.fragment.app.Fragment

open class BaseFragment : Fragment() {
    var mApp: App? = null

    /**
     * False before attachment or after detachment, when activity is null or isAdded is false.
     */
    val isLive: Boolean
        get() = (mApp != null
                && activity != null
                && isAdded)

    override fun onActivityCreated(savedInstanceState: Bundle?) {

        super.onActivityCreated(savedInstanceState)

        if (mApp == null) {
            mApp = activity?.applicationContext as App
        }
    }

    /**
     * Usually the first callback to run, so this is normally where mApp gets set.
     */
    override fun onAttach(context: Context) {

        super.onAttach(context)

        if (mApp == null) {
            mApp = context.applicationContext as App
        }
    }

    override fun onResume() {

        super.onResume()

        if (mApp == null) {
            mApp = activity?.applicationContext as App
        }
    }
}
