/*
 * Shows a web page in an X5WebView and reloads it when app events arrive. newInstance stores a URL
 * in the arguments, onCreate reads it back, and onViewCreated binds the web view and loads that
 * URL. onStart then loads ApiUrls.mineUrl() into the same view. The EventBus subscription exists
 * only between onStart and onStop, so a UserRefreshEvent posted while the fragment is stopped
 * never reaches it.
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
import com.elsafen.nanbai.event.UserRefreshEvent
import com.elsafen.nanbai.utils.loadWebUrl
import com.elsafen.nanbai.view.X5WebView
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class MineFragment : BaseFragment(), BaseFragment.OnPageLoadListener {
    companion object {
        private var visible = false
        fun newInstance(paramUrl: String): MineFragment {
            val fragment = MineFragment()
            val bundle = Bundle()
            bundle.putString("paramUrl", paramUrl)
            fragment.arguments = bundle
            return fragment
        }

        fun setVisible(v: Boolean) {
            visible = v
        }
    }

    private var token: String? = null
    /**
     * Reading this field, or calling getWebView, before onViewCreated throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mWebView: X5WebView
    private var url: String? = null
    public fun getWebView(): X5WebView {
        return mWebView
    }

    override fun onPageLoad(token :String?){
        // Only the refresh handler reads the stored token, and it just logs it.
        this.token = token
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            url = it.getString("paramUrl")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_mine, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mWebView = view.findViewById(R.id.webView)
        // activity!! throws if the fragment has no activity when its view is created.
        setupWebView(activity!!, mWebView, this)
        loadWebUrl(mWebView, url)
    }

    /**
     * ThreadMode.MAIN runs the reload on the UI thread even when the event is posted from a
     * background thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public fun onRefreshMineEvent(event: UserRefreshEvent) {
        Logger.d("onRefreshMineEvent"+token.toString())
        mWebView.reload()
    }


    override fun onStart() {
        super.onStart()
        EventBus.getDefault().register(this)
        // onStart runs after onViewCreated, so this navigation follows the load of the argument
        // URL.
        mWebView.loadUrl(ApiUrls.mineUrl())
    }

    override fun onStop() {
        EventBus.getDefault().unregister(this)
        super.onStop()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
