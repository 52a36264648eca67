/*
 * Takes a list of parcelables, keeps the Npc entries and maps each id through Config.NPC to a
 * model name. A download is queued for every model file that is missing under filesDir/live2d. All
 * missing files go to DownloadFileService in a single start intent, with automatic start turned
 * on.
 */
package com.lanvavel.moonlight.delegates

import android.app.Activity
import android.content.Intent
import android.os.Parcelable
import com.lanvavel.moonlight.Config
import com.lanvavel.moonlight.models.entities.Npc
import com.lanvavel.moonlight.services.api.ApiService
import com.lanvavel.moonlight.services.file.DownloadFileService
import java.io.File

/**
 * Downloads the Live2D model of each NPC that is not on the device yet.
 */
class Live2dNpcsCheckerHandler(private val mActivity: Activity) {
    fun checkForList(list: ArrayList<Parcelable?>) {
        val requests = ArrayList<DownloadFileService.DownloadFileRequest>()
        // Items that are not Npc, null items and ids absent from Config.NPC are all skipped.
        list.filterIsInstance<Npc>().mapNotNull { Config.NPC[it.id] }.forEach { name ->
            val file = File(mActivity.filesDir, "live2d/$name.model3.json")
            if (!file.exists()) {
                // The URL and the local path share the model name: name N is fetched from
                // assetUrl/live2d/N.model3.json into filesDir/live2d/N.model3.json.
                requests.add(DownloadFileService.DownloadFileRequest("${ApiService.assetUrl}/live2d/$name.model3.json", file.path))
            }
        }
        // When every model is already on the device, no service is started.
        if (requests.isEmpty()) return
        mActivity.startService(
            Intent(mActivity, DownloadFileService::class.java)
                .putExtra("DownloadFileService::DOWNLOAD_REQUESTS", requests)
                .putExtra("DownloadFileService::DOWNLOAD_AUTO_START", true)
        )
    }
}
