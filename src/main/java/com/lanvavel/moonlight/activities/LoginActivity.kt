/*
 * Drives the disconnected start screen, where the player fast-registers through the first-name
 * dialog, logs in through the login dialog, or signs in with Facebook. Each path ends in
 * SessionViewModel.sessionData, whose observer reads loginType to choose where to go next. onPlay,
 * onConnect and the Facebook no-account handler set loginType. A fast registration stores the
 * session, saves the API key pair in preferences and requests the story state, then opens
 * StoryActivity with it; any other login saves the keys and opens HomeActivity with the session.
 * Both routes finish this activity.
 */
package com.lanvavel.moonlight.activities

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Parcelable
import android.text.SpannableString
import android.text.style.UnderlineSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.os.Bundle
import androidx.lifecycle.Observer
import com.lanvavel.moonlight.AppApplication
import com.lanvavel.moonlight.Config
import com.lanvavel.moonlight.databinding.ActivityLoginBinding
import com.lanvavel.moonlight.delegates.IDisconnectedMenuHandler
import com.lanvavel.moonlight.delegates.Live2dNpcsCheckerHandler
import com.lanvavel.moonlight.fragments.account.FirstnameFragment
import com.lanvavel.moonlight.fragments.alert.CguValidationFragment
import com.lanvavel.moonlight.fragments.session.LoginFragment
import com.lanvavel.moonlight.fragments.vampire.MenuVampiresDisconnectedFragment
import com.lanvavel.moonlight.models.entities.ErrorSpecificCode
import com.lanvavel.moonlight.models.entities.Session
import com.lanvavel.moonlight.models.entities.StoryData
import com.lanvavel.moonlight.models.entities.moments.DialogScene
import com.lanvavel.moonlight.models.entities.moments.Null
import com.lanvavel.moonlight.models.entities.moments.Place
import com.lanvavel.moonlight.models.viewmodels.SessionViewModel
import com.lanvavel.moonlight.models.viewmodels.StoryViewModel
import com.lanvavel.moonlight.models.viewmodels.UserViewModel
import com.lanvavel.moonlight.services.api.ApiService
import com.lanvavel.moonlight.utils.ApplicationImageResolver
import com.lanvavel.moonlight.utils.observeOnce
import com.lanvavel.moonlight.utils.setOnSingleClickListener
import com.facebook.AccessToken
import org.koin.androidx.viewmodel.ext.android.viewModel

/*
 * LoginActivity handles login and registration
 */
class LoginActivity : ApplicationActivity(), IDisconnectedMenuHandler {
    override fun onCreateContent(inflater: LayoutInflater, container: ViewGroup, savedInstanceState: Bundle?): View? {
        // mBinding is lateinit, and onContentCreated and the click listeners read it, so this must
        // have run before them.
        mBinding = ActivityLoginBinding.inflate(layoutInflater, container, false)
        return mBinding.root
    }

    /*
     * variables
     */
    internal var loginType: LoginType? = null

    /*
     * viewModel
     */

    private val mStoryViewModel: StoryViewModel by viewModel()
    private val mSessionViewModel: SessionViewModel by viewModel()
    private val mUserViewModel: UserViewModel by viewModel()

    /**
     * Built once with this activity and used only to check the introNpcs extra in
     * onContentCreated.
     */
    private val live2dNpcsCheckerHandler = Live2dNpcsCheckerHandler(this)

    private lateinit var mBinding: ActivityLoginBinding

    /**
     * One instance, shown again by each openVampires call.
     */
    private var vampireFragment: MenuVampiresDisconnectedFragment = MenuVampiresDisconnectedFragment()
    override fun onContentCreated() {
        mBinding.vampireImage = ApplicationImageResolver.getApplicationVampireDrawable(this)

        setViewNoConnected()

        // SessionViewModel observing to receive data
        this.mSessionViewModel.sessionData.observe(this, Observer {
            // A null session is ignored. FAST_REGISTER, set by onPlay or by a Facebook login with
            // no account, leads to the story. LOGIN or an unset loginType leads to HomeActivity.
            it?.let { session ->
                if (loginType == LoginType.FAST_REGISTER) {
                    // Set before startStory issues the story request; STORY_LINE_INTRO is 1,
                    // stored as the string "1".
                    ApiService.storyLine = Config.STORY_LINE_INTRO.toString()
                    loadUserData(session)
                    startStory(session)
                } else this.startHomeActivityWithSessionData(session)
            }
        })

        // Facebook info observing to log in with Facebook
        this.mFacebookViewModel.facebookInfo.observe(this, Observer {
            it?.let { facebook ->
                handleSpecificErrorCode(ErrorSpecificCode.FACEBOOK_NO_ACCOUNT, {
                    loginType = LoginType.FAST_REGISTER
                    FirstnameFragment.newInstance(mPlayerData.session.currentStoryIsStarted(), true, facebook)
                            .alertSelf(this)
                }, true)
                this.mSessionViewModel.loginFacebook(facebook.userId, facebook.accessToken)
            }
        })

        // Facebook button click listener
        // And set on click to login with Facebook
        mBinding.loginFacebook.setOnSingleClickListener {
            mFacebookViewModel.login(this)
        }

        // Underline the login text
        val underlineText = mBinding.loginLogin.text
        val spannableString = SpannableString(underlineText)
        // The span covers the whole text, from index 0 to its length, with flags 0.
        spannableString.setSpan(UnderlineSpan(), 0, spannableString.length, 0)
        mBinding.loginLogin.text = spannableString

        // Check if the Cgu has been validated
        checkCguAgreement()

        //Check if NPCs are present in the intro
        intent.getParcelableArrayListExtra<Parcelable?>("introNpcs")?.let {
            // Runs only when the launching intent carried an introNpcs list.
            live2dNpcsCheckerHandler.checkForList(it)
        }
    }

    /**
     * Check if the user validated the CGU
     * If not it is asked to do so
     */
    private fun checkCguAgreement() {
        // With no application instance, preferences is null, the comparison with true below fails,
        // and the CGU dialog is shown.
        val preferences: SharedPreferences? = AppApplication.getInstance()?.getSharedPreferences(Config.PREF_NAME, Context.MODE_PRIVATE)
        if (preferences?.getBoolean(Config.CGU_AGREEMENT_PREF, false) == true) {
            return
        }
        val cgu = CguValidationFragment()
        cgu.alertSelf(this)
    }

    /**
     * Get data from server
     * If success the information are put into a intent.
     * The destination activity must know how to read the data.
     */
    private fun getStoryState() {
        this.mStoryViewModel.story.observeOnce {

            val intent = Intent(this, StoryActivity::class.java).apply {
                // The runtime class name goes in storyType so StoryActivity can tell which type
                // "story" holds. For example, a Place gives Place's fully qualified name, and any
                // type not listed falls back to StoryData's name.
                putExtra("storyType", when (it){
                        is DialogScene -> DialogScene::class.java.name
                        is Place -> Place::class.java.name
                        is Null -> Null::class.java.name
                        else -> StoryData::class.java.name
                    })
                putExtra("story", it)
            }

            startActivity(intent)
            // Finishing removes the login screen from the back stack, so Back does not return to
            // it.
            this.finish()
        }
    }

    /**
     * Store the session into the player data
     */
    private fun loadUserData(userData: Session?) {
        // A null session leaves mPlayerData unchanged.
        userData?.let {
            mPlayerData.session = it
            mPlayerData.hasData = true
        }
    }

    /**
     * Save the session keys and start the story
     */
    private fun startStory(session: Session) {
        // The keys are set on ApiService first, so the preference writes below store these session
        // values under the Config.publicKey and Config.privateKey key names.
        ApiService.privateKey = session.userSession.privateKey
        ApiService.publicKey = session.userSession.publicKey

        // saving private and public key into shared preference to make session data saved
        mAppManager.setPref(Config.publicKey, ApiService.publicKey)
        mAppManager.setPref(Config.privateKey, ApiService.privateKey)

        // The order matters: the story observer is attached before getStory() sends the request,
        // so the reply is not missed.
        getStoryState()
        this.mStoryViewModel.getStory()
    }

    /**
     * handle login callback event fired when session is given by API
     */
    private fun startHomeActivityWithSessionData(session: Session) {
        // Saves the keys the same way as startStory, but the session travels in the intent under
        // SESSION_KEY instead of being stored in mPlayerData.
        ApiService.privateKey = session.userSession.privateKey
        ApiService.publicKey = session.userSession.publicKey
        mAppManager.setPref(Config.publicKey, ApiService.publicKey)
        mAppManager.setPref(Config.privateKey, ApiService.privateKey)
        val intent = Intent(this, HomeActivity::class.java).putExtra(Config.SESSION_KEY, session)
        startActivity(intent)
        finish()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        val isLoggedWithFacebook = ApiService.privateKey != Config.PRIVATE_KEY_ANONYMOUS

        // Check if the user is logged with Facebook.
        // If yes --> log off of Facebook
        if (AccessToken.getCurrentAccessToken() != null && !isLoggedWithFacebook) {
            mFacebookViewModel.logout()
        }
    }

    override fun onResume() {
        super.onResume()
        this.loadingObserver(this.mSessionViewModel)
        this.loadingObserver(this.mStoryViewModel)
        this.loadingObserver(this.mUserViewModel)
    }

    override fun openVampires(view: View) {
        vampireFragment.alertSelf(this)
    }

    fun onPlay(view: View) = fastRegister()

    /**
     * LOGIN is set before the dialog opens, so the session observer routes the result to
     * HomeActivity.
     */
    fun onConnect(view: View) {
        this.loginType = LoginType.LOGIN

        val loginFragment = LoginFragment()
        loginFragment.alertSelf(this)
    }
    private fun fastRegister() {
        // Set before the dialog opens, so the session reply routes to the story instead of
        // HomeActivity.
        this.loginType = LoginType.FAST_REGISTER

        val firstnameFragment = FirstnameFragment.newInstance(mPlayerData.session.currentStoryIsStarted())
        firstnameFragment.alertSelf(this)
    }

    /**
     * An enum to differentiate [LOGIN]
     * from registration
     */
    internal enum class LoginType(val type: Int) {
        /**
         * The values are 0 and 2; this class compares the enum entries themselves and never reads
         * type.
         */
        LOGIN(0), FAST_REGISTER(2)
    }
}
