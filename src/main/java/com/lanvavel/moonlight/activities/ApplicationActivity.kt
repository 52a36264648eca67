/*
 * Base class of the screens. onCreate sets the shared layout, wires the header's Bank button to
 * open the bank popup, then asks the subclass for its content view, adds it to the content frame
 * and only then calls onContentCreated. Subclasses pass their view models to loadingObserver,
 * which switches the loading overlay and sends each error either to a handler registered through
 * handleSpecificErrorCode or to a toast. PlayerData and AppManager are injected as the
 * process-wide singletons.
 */
package com.lanvavel.moonlight.activities

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import com.lanvavel.moonlight.R
import com.lanvavel.moonlight.fragments.bank.BankFragment
import com.lanvavel.moonlight.managers.AppManager
import com.lanvavel.moonlight.managers.RatingManager
import com.lanvavel.moonlight.models.entities.ErrorSpecificCode
import com.lanvavel.moonlight.models.entities.PlayerData
import com.lanvavel.moonlight.models.viewmodels.ApplicationViewModel
import com.lanvavel.moonlight.models.viewmodels.FacebookViewModel
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel

/**
 * A screen with a header (the Bank button), its own content and a loading overlay.
 */
abstract class ApplicationActivity : FragmentActivity() {
    protected val mFacebookViewModel: FacebookViewModel by viewModel()
    protected val mPlayerData: PlayerData by inject()
    protected val mAppManager: AppManager by inject()
    /**
     * Assigned in onCreate; reading it before then throws.
     */
    lateinit var mRatingManager: RatingManager

    /**
     * Error handlers keyed by code; the Boolean in each pair marks a handler that is removed after
     * its first use.
     */
    private val mErrorHandlers = HashMap<ErrorSpecificCode, Pair<() -> Unit, Boolean>>()

    abstract fun onCreateContent(inflater: LayoutInflater, container: ViewGroup, savedInstanceState: Bundle?): View?

    abstract fun onContentCreated()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_application)
        mRatingManager = RatingManager(this)
        // Each tap builds a new BankFragment and shows it on this activity.
        findViewById<View>(R.id.header_bank).setOnClickListener { BankFragment().alertSelf(this) }
        val content = findViewById<ViewGroup>(R.id.content_frame)
        // The content is attached before onContentCreated, so subclasses can rely on their views
        // already being in place.
        content.addView(onCreateContent(layoutInflater, content, savedInstanceState))
        onContentCreated()
    }

    /**
     * Shows the overlay while vm loads, and its errors: by the handler registered for their code,
     * else as a message.
     */
    fun loadingObserver(vm: ApplicationViewModel) {
        vm.loading.observe(this) { findViewById<View>(R.id.loading).visibility = if (it) View.VISIBLE else View.GONE }
        vm.error.observe(this) { event ->
            val (code, message) = event.contentIfNotHandled ?: return@observe
            val handler = mErrorHandlers[code]
            // A code with no registered handler, including a null code, falls back to a long toast
            // with the message.
            if (handler == null) {
                Toast.makeText(this, message, Toast.LENGTH_LONG).show()
                return@observe
            }
            // The one-time handler is removed before it runs, so a handler that registers itself
            // again keeps its new entry.
            if (handler.second) mErrorHandlers.remove(code)
            handler.first()
        }
    }

    /**
     * Registering again for the same code replaces the earlier handler and its once flag.
     */
    fun handleSpecificErrorCode(code: ErrorSpecificCode, handler: () -> Unit, once: Boolean) {
        mErrorHandlers[code] = Pair(handler, once)
    }

    /**
     * Hides the header: there is no bank before login.
     */
    fun setViewNoConnected() {
        findViewById<View>(R.id.header_bank).visibility = View.GONE
    }
}
