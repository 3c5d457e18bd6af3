/*
 * Inflates fragment_zixun as this fragment's whole view, with attachToRoot false because the
 * fragment manager adds the view itself.
 */
package com.talverex.talverex

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

class FragmentZixun : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_zixun, container, false)
    }
}
