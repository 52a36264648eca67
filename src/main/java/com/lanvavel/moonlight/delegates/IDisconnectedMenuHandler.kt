/*
 * Declares one callback, openVampires, that receives the View that triggered it.
 */
package com.lanvavel.moonlight.delegates

import android.view.View

interface IDisconnectedMenuHandler {
    fun openVampires(view: View)
}
