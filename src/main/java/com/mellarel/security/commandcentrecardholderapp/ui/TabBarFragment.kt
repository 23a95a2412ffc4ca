/*
 * Tab fragments supply a name id and may override the null home icon id.
 */
package com.mellarel.security.commandcentrecardholderapp.ui

import androidx.fragment.app.Fragment

abstract class TabBarFragment: Fragment() {
    abstract val nameId: Int

    open val homeIconId: Int? = null
}
