/*
 * Hosts a web view that opens a URL given at creation and returns to the cart page when an
 * AddCartEvent is posted. newInstance stores the URL in arguments. onCreate reads it back and
 * registers with EventBus, then onViewCreated sets up the web view with this fragment as page-load
 * listener and loads it. onPageLoad records the latest page URL, and the event handler uses it to
 * choose between navigating to the cart and reloading.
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
import com.elsafen.nanbai.event.AddCartEvent
import com.elsafen.nanbai.utils.loadWebUrl
import com.elsafen.nanbai.view.X5WebView
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class CartFragment : BaseFragment(), BaseFragment.OnPageLoadListener {


    /**
     * Assigned in onViewCreated; any read before then throws UninitializedPropertyAccessException.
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
     * Stays null until the first onPageLoad call, so before that the comparison in
     * onRefreshCartEvent differs from any non-null cart URL.
     */
    private var nowUrl: String? = null
    override fun onPageLoad(e: String?) {
        this.nowUrl = e

    }

    companion object Factory {
        fun newInstance(paramUrl: String): CartFragment {
            val fragment = CartFragment()
            val args = Bundle()
            args.putString("paramUrl", paramUrl)
            fragment.arguments = args
            return fragment

        }


    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_cart, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mWebView = view.findViewById(R.id.webView) as X5WebView
        setupWebView(activity!!, mWebView, this)
        loadWebUrl(mWebView, url)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onRefreshCartEvent(event: AddCartEvent) {
        Logger.d("onRefreshCartEvent")
        // Example: on a product page, the event navigates to ApiUrls.cartUrl(); when the cart is
        // already showing, it reloads it in place.
        if (nowUrl != ApiUrls.cartUrl()) {
            mWebView.loadUrl(ApiUrls.cartUrl())
        } else {
            mWebView.reload()
        }

    }

    override fun onDestroy() {
        // Pairs with the register call in onCreate, so delivery stops before the fragment is torn
        // down.
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
