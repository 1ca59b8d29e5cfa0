/*
 * Hosts a web view for a URL given at creation, exposes the push registration ID to page scripts,
 * and returns to the home page when a RefreshHomeEvent is posted. onCreate reads the URL from
 * arguments and registers with EventBus. onViewCreated sets up the web view, registers the bridge
 * handler and then loads the URL. onPageLoad tracks the current page so the event handler can
 * either navigate home or reload.
 */
package com.elsafen.nanbai.ui.account

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.orhanobut.logger.Logger
import com.elsafen.nanbai.R
import com.elsafen.nanbai.api.ApiUrls
import com.elsafen.nanbai.base.BaseFragment
import com.elsafen.nanbai.event.RefreshHomeEvent
import com.elsafen.nanbai.utils.loadWebUrl
import com.elsafen.nanbai.view.X5WebView
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class HomeFragment : BaseFragment(), BaseFragment.OnPageLoadListener {
    companion object Factory {
        fun newInstance(paramUrl: String): HomeFragment {
            val fragment = HomeFragment()
            val args = Bundle()
            args.putString("paramUrl", paramUrl)
            fragment.arguments = args
            return fragment

        }

    }

    /**
     * Assigned in onViewCreated, and registerPushHandler must run after that assignment.
     */
    lateinit var mWebView: X5WebView

    fun getWebView(): X5WebView {
        return mWebView
    }
    private var url: String? = null


    override fun onPageLoad(e: String?) {
        this.currentUrl = e

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            url = it.getString("paramUrl")
        }
        EventBus.getDefault().register(this)
    }

    /**
     * Updated by onPageLoad. While it is null, the comparison in onRefreshHomeEvent picks loadUrl.
     */
    private var currentUrl: String? = null


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_home, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mWebView = view.findViewById(R.id.webView) as X5WebView

        // Unlike the cart and category fragments, this one passes context rather than activity,
        // and both are forced non-null.
        setupWebView(context!!,mWebView,this)
        // The handler is registered before the first load, so scripts on the initial page can
        // already call getPushRegistrationId.
        registerPushHandler()
        loadWebUrl(mWebView,url)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onRefreshHomeEvent(event: RefreshHomeEvent) {
        Logger.d("onRefreshHomeEvent")
        // Example: on a page other than ApiUrls.homeUrl(), the event navigates home; on the home
        // page, it reloads it.
        if (currentUrl != ApiUrls.homeUrl()) {
            mWebView.loadUrl(ApiUrls.homeUrl())
        } else {
            mWebView.reload()
        }


    }


    private fun registerPushHandler() {
        // PushIdHandler is a single shared object, so each web view that registers it reads the
        // same stored ID.
        mWebView.registerHandler("getPushRegistrationId", PushIdHandler)
    }



    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
