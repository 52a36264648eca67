/*
 * Fetches the server's story through the inherited call helper and posts the result to the story
 * LiveData.
 */
package com.lanvavel.moonlight.models.viewmodels

import androidx.lifecycle.MutableLiveData
import com.lanvavel.moonlight.models.entities.StoryData
import com.lanvavel.moonlight.services.api.MoonlightApi

class StoryViewModel : ApplicationViewModel() {
    val story = MutableLiveData<StoryData>()

    fun getStory() = call(MoonlightApi.instance.getStory()) { story.postValue(it) }
}
