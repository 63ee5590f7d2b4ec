/*
 * Shows the "url" argument in a WebView built in onCreateView. onEnable sets the action bar title
 * and turns the open-external action on only for "external" pages. onDisable turns that action off
 * so the next screen does not inherit it.
 */
package com.miravo.clip.library.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.miravo.library.utility.General;

/** A web page ("url", "title"); an external one ("external") offers the browser in the action bar. */
public class WebFragment extends BaseWebPollingFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		try { General.Log.v(); } catch (Exception e) { }
		WebView webView = new WebView(getActivity());
		// Links open in the page, not in the browser.
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(getArguments().getString("url"));
		return webView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		onEnable();
	}

	@Override
	public void onEnable() {
		try { General.Log.v(); } catch (Exception e) { }
		configureActionBar();
		String title = getArguments().getString("title");
		// Without a "title" argument the URL itself becomes the title.
		getActionbar().setTitle((title == null) ? getArguments().getString("url") : title);
		// A missing "external" key reads as false, which keeps the action off.
		getMainActivity().setOpenExternalActionEnabled(getArguments().getBoolean("external"));
	}

	@Override
	public void onDisable() {
		try { General.Log.v(); } catch (Exception e) { }
		getMainActivity().setOpenExternalActionEnabled(false);
	}
}
