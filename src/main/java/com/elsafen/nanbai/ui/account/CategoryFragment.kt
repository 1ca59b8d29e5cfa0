/*
 * Hosts a web view that opens a URL given at creation and returns to the category page when a
 * RefreshCategoryEvent is posted. newInstance stores the URL in arguments. onCreate reads it back
 * and registers with EventBus, then onViewCreated sets up the web view with this fragment as
 * page-load listener and loads it. onPageLoad keeps the current page URL, which decides whether
 * the event navigates or reloads.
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
import com.elsafen.nanbai.event.RefreshCategoryEvent
import com.elsafen.nanbai.utils.loadWebUrl
import com.elsafen.nanbai.view.X5WebView
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class CategoryFragment : BaseFragment(), BaseFragment.OnPageLoadListener {


    /**
     * Assigned in onViewCreated; an event handled before the view exists would read it
     * uninitialized and throw.
     */
    lateinit var mWebView: X5WebView

    fun getWebView(): X5WebView {
        return mWebView
    }
    private var url: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            url = it.getString("paramUrl")
        }
        EventBus.getDefault().register(this)
    }

    /**
     * Null until the first page load reported through onPageLoad.
     */
    private var nowUrl: String? = null

    override fun onPageLoad(e: String?) {
        this.nowUrl = e
    }


    companion object Factory {
        fun newInstance(paramUrl: String): CategoryFragment {
            val fragment = CategoryFragment()
            val args = Bundle()
            args.putString("paramUrl", paramUrl)
            fragment.arguments = args
            return fragment

        }


    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_category, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mWebView = view.findViewById(R.id.webView) as X5WebView
        setupWebView(activity!!, mWebView, this)
        loadWebUrl(mWebView, url)

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onRefreshCategoryEvent(event: RefreshCategoryEvent) {
        Logger.d("onRefreshCategoryEvent")
        // Example: after following a link away from the category page, the event loads
        // ApiUrls.categoryUrl() again. While that page is current, it reloads it instead of
        // pushing a new entry.
        if (nowUrl != ApiUrls.categoryUrl()) {
            mWebView.loadUrl(ApiUrls.categoryUrl())
        } else {
            mWebView.reload()
        }

    }

    override fun onDestroy() {
        // Unregistering before super.onDestroy matches the registration in onCreate, so events
        // stop for the lifetime that received them.
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
