/*
 * Home screen that shows the player's first name. If the intent carries a Session, it is stored in
 * the shared PlayerData, which is then marked as holding data. Otherwise the name comes from
 * whatever session PlayerData already holds. The screen then calls NeilReleaseService.load.
 */
package com.lanvavel.moonlight.activities

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.lanvavel.moonlight.Config
import com.lanvavel.moonlight.models.entities.Session
import com.lanvavel.moonlight.services.NeilReleaseService

class HomeActivity : ApplicationActivity() {
    private lateinit var mFirstname: TextView

    override fun onCreateContent(inflater: LayoutInflater, container: ViewGroup, savedInstanceState: Bundle?): View {
        mFirstname = TextView(this)
        return mFirstname
    }

    override fun onContentCreated() {
        intent.getParcelableExtra<Session>(Config.SESSION_KEY)?.let {
            mPlayerData.session = it
            mPlayerData.hasData = true
        }
        // If no session was ever stored, the default User has a null first name and the text stays
        // empty.
        mFirstname.text = mPlayerData.session.user.firstName
        NeilReleaseService.load()
    }
}
