/*
 * Shows the story moment passed in the intent, as its kind followed by its id. If the moment is a
 * dialog scene that carries music, the music manager is given that music.
 */
package com.lanvavel.moonlight.activities

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.lanvavel.moonlight.managers.MusicManager
import com.lanvavel.moonlight.models.entities.StoryData
import com.lanvavel.moonlight.models.entities.moments.DialogScene
import com.lanvavel.moonlight.models.entities.moments.MomentEnum

/**
 * Shows the story moment that LoginActivity put in "story", read back as the class of "storyType".
 */
class StoryActivity : ApplicationActivity() {
    private lateinit var mMoment: TextView
    /**
     * Built lazily, so it exists only once a dialog scene with music has been shown.
     */
    val musicManager by lazy { MusicManager(this) }

    override fun onCreateContent(inflater: LayoutInflater, container: ViewGroup, savedInstanceState: Bundle?): View {
        mMoment = TextView(this)
        return mMoment
    }

    override fun onContentCreated() {
        // The extra must name a StoryData subclass. A missing extra fails on !!, an unknown name
        // throws ClassNotFoundException, and a class that is not a subclass throws
        // ClassCastException from asSubclass.
        val type = Class.forName(intent.getStringExtra("storyType")!!).asSubclass(StoryData::class.java)
        // If the story extra is absent, the text view stays empty.
        val story = intent.getParcelableExtra("story", type) ?: return
        // Shows the kind that MomentEnum.fromType gives for the runtime class, then the id; for
        // example, a Place with id 12 ends with " 12".
        mMoment.text = "${MomentEnum.fromType(story.javaClass)} ${story.id}"
        (story as? DialogScene)?.music?.let { musicManager.updateMusicResources(it) }
    }
}
