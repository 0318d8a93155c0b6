/*
 * Loads the infection control status shown before login. Construction starts a restricted-token
 * login, a successful login is checked for infection form access, and only then is the status
 * requested and observed through LiveData with this class as the observer. Progress is kept as a
 * LoadingStatus, and each change is pushed to the current CovidStatusListener, which then reads
 * the public properties. reset clears the login and status but keeps the LiveData and the
 * accessLost flag, so later loads refresh the existing observation.
 */
package com.brivitra.patientengagement.infectioncontrol.models

import android.content.Context
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import com.brivitra.patientengagement.core.component.ComponentAPIKey
import com.brivitra.patientengagement.core.component.ComponentAPIProvider
import com.brivitra.patientengagement.core.component.ComponentAccessResult
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI
import com.brivitra.patientengagement.core.component.IInfectionControlComponentAPI
import com.brivitra.patientengagement.core.model.LiveModel
import com.brivitra.patientengagement.core.session.IPETheme
import com.brivitra.patientengagement.core.session.PatientContext
import com.brivitra.patientengagement.core.utilities.checkAllTrue
import com.brivitra.patientengagement.infectioncontrol.R
import java.lang.ref.WeakReference

/**
 * [PreloginCovidStatusModel] provides the covid status for a user prior to login.
 */
class PreloginCovidStatusModel(
        context: Context,
        private val lifecycleOwner: LifecycleOwner,
        private val covidStatusViewModel: InfectionControlStatusViewModel,
        private val phonebookEntry: IAuthenticationComponentAPI.IPhonebookEntry,
        private val theme: IPETheme,
        private var changeListener: CovidStatusListener
) : LiveModel(), Observer<InfectionControlStatus> {
    var patientContext: PatientContext? = null
        private set
    var covidStatus: InfectionControlStatus? = null
        private set
    var lostAccessMessage: String? = null
        private set
    /**
     * Held weakly, so get() can return null once the context is gone; callers below pass or use
     * that possibly-null value.
     */
    private val contextReference = WeakReference(context)
    private var currentLoadingStatus = LoadingStatus.UNSPECIFIED
    private var covidStatusLiveData: LiveData<InfectionControlStatus>? = null
    /**
     * Set only when login succeeded but form access was denied; nothing shown clears it, and
     * setChangeListener uses it to skip retries.
     */
    private var accessLost = false

    // region Loading Status

    override fun getLoadingStatus(): LoadingStatus {
        return currentLoadingStatus
    }

    // endregion

    // region init

    init {
        startTokenLogin()
    }

    // endregion

    // region Internal functions

    private fun loadCovidStatus() {
        // A null result is the branch that proceeds and dereferences patientContext; any other
        // result reports FAILURE.
        when (checkAllTrue(patientContext != null)) {
            null -> {
                val patientContext = patientContext!!
                // A status already held is reported as SUCCESS without asking the view model
                // again.
                if (covidStatus != null) {
                    // Cache all successful status calls.
                    setLoadingStatus(LoadingStatus.SUCCESS)
                } else if (covidStatusLiveData != null) {
                    // Already observing, so only a refresh is requested; the new value reaches
                    // onChanged through the existing observer.
                    covidStatusViewModel.refreshStatus(patientContext)
                } else {
                    // First load: the observation is tied to lifecycleOwner, so updates stop when
                    // that lifecycle ends.
                    covidStatusLiveData = covidStatusViewModel.observeStatus(patientContext)
                    covidStatusLiveData!!.observe(lifecycleOwner, this)
                }
            }
            else -> setLoadingStatus(LoadingStatus.FAILURE)
        }
    }

    private fun startTokenLogin() {
        // LOADING is reported before any lookup, so the listener hears LOADING even when FAILURE
        // follows at once.
        setLoadingStatus(LoadingStatus.LOADING)
        val authenticationComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(
                ComponentAPIKey.Authentication,
                IAuthenticationComponentAPI::class.java
        )
        val infectionControlComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(
                ComponentAPIKey.InfectionControl,
                IInfectionControlComponentAPI::class.java
        )
        // If either component is not registered, no login is attempted and the status goes
        // straight to FAILURE.
        if (authenticationComponentAPI != null && infectionControlComponentAPI != null) {
            authenticationComponentAPI.loginWithRestrictedAccessToken(
                    contextReference.get(),
                    IAuthenticationComponentAPI.RestrictedAccessTokenType.PreloginCovidStatus,
                    phonebookEntry,
                    theme,
                    object : IAuthenticationComponentAPI.IRestrictedAccessTokenLoginListener {
                        override fun onLoginSuccess(newPatientContext: PatientContext) {
                            patientContext = newPatientContext
                            // Status is loaded only when access is allowed; otherwise the token is
                            // removed and accessLost is set so listener swaps don't retry.
                            if (infectionControlComponentAPI.checkInfectionFormAccess(newPatientContext) == ComponentAccessResult.ACCESS_ALLOWED) {
                                loadCovidStatus()
                            } else {
                                authenticationComponentAPI.removeRestrictedAccessTokenFromDeviceAndServer(
                                        IAuthenticationComponentAPI.RestrictedAccessTokenType.PreloginCovidStatus,
                                        patientContext
                                )
                                // Stays null if the context has already been released.
                                lostAccessMessage =
                                        contextReference.get()?.getString(R.string.wp_infection_control_prelogin_covid_lost_access)
                                accessLost = true
                                setLoadingStatus(LoadingStatus.FAILURE)
                            }
                        }

                        // The error text goes into lostAccessMessage, but accessLost stays false,
                        // so a later setChangeListener retries the login.
                        override fun onLoginError(error: String) {
                            lostAccessMessage = error
                            setLoadingStatus(LoadingStatus.FAILURE)
                        }
                    }
            )
        } else {
            setLoadingStatus(LoadingStatus.FAILURE)
        }
    }

    /**
     * Each status change calls the listener synchronously, including the LOADING set from init
     * during construction.
     */
    private fun setLoadingStatus(loadingStatus: LoadingStatus) {
        currentLoadingStatus = loadingStatus
        changeListener.onStatusChanged()
    }

    // endregion

    // region Public functions

    fun isStatusTimedOut(): Boolean {
        // True only when a status is held and the user is marked as timed out; a missing context
        // or user counts as not timed out.
        return covidStatus != null && (patientContext?.user?.isTimeout ?: false)
    }

    /**
     * A null emission reports FAILURE but keeps any earlier covidStatus.
     */
    override fun onChanged(status: InfectionControlStatus?) {
        if (status != null) {
            covidStatus = status
            setLoadingStatus(LoadingStatus.SUCCESS)
        } else {
            setLoadingStatus(LoadingStatus.FAILURE)
        }
    }

    fun reset() {
        covidStatus = null
        patientContext = null
        // The LiveData is not cleared, so once this login succeeds, loadCovidStatus refreshes with
        // the new context instead of observing again.
        startTokenLogin()
    }

    fun setChangeListener(changeListener: CovidStatusListener) {
        this.changeListener = changeListener
        // Changing the listener retries login only after a failure that was not an access denial.
        if (currentLoadingStatus == LoadingStatus.FAILURE && !accessLost) {
            startTokenLogin()
        }
    }

    // endregion

    // region Interfaces

    interface CovidStatusListener {
        fun onStatusChanged()
    }

    // endregion
}
