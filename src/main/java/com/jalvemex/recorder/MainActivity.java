/*
 * Hosts the Capacitor web view and keeps the page's --safe-area-inset-top CSS variable matched to
 * the real top inset from the system bars and display cutout. A decor-view insets listener strips
 * the keyboard inset and hands the result to injectSafeAreaTop. That method keeps the largest top
 * inset seen, subtracts the web view's top margin and posts a script that writes the value in CSS
 * pixels. Page start and page load each request a fresh insets pass.
 */
package com.jalvemex.recorder;

import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.WebViewListener;

import java.util.Locale;

public class MainActivity extends BridgeActivity {

	/** Largest real top inset observed; it never shrinks. */
	private int maxRealTopPx = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Registration must come before super.onCreate, which builds the bridge and loads its
		// plugins.
		registerPlugin(InstallSourcePlugin.class);
		super.onCreate(savedInstanceState);

		final View decorView = getWindow().getDecorView();
		ViewCompat.setOnApplyWindowInsetsListener(decorView, (v, insets) -> {
			// 关闭软键盘保护：勿把 IME 边距算入布局。
			WindowInsetsCompat filtered = new WindowInsetsCompat.Builder(insets)
					.setInsets(WindowInsetsCompat.Type.ime(), Insets.NONE)
					.setVisible(WindowInsetsCompat.Type.ime(), false)
					.build();
			injectSafeAreaTop(filtered);
			// The filtered insets, not the originals, are dispatched, so child views never receive
			// the keyboard inset.
			return ViewCompat.onApplyWindowInsets(v, filtered);
		});
		ViewCompat.requestApplyInsets(decorView);

		if (this.getBridge() != null) {
			this.getBridge().addWebViewListener(new WebViewListener() {
				@Override
				public void onPageStarted(WebView webView) {
					ViewCompat.requestApplyInsets(decorView);
				}

				@Override
				public void onPageLoaded(WebView webView) {
					ViewCompat.requestApplyInsets(decorView);
				}
			});
		}
	}

	private void injectSafeAreaTop(WindowInsetsCompat insets) {
		if (this.getBridge() == null) return;
		final WebView webView = this.getBridge().getWebView();
		if (webView == null) return;

		Insets realSysInsets = insets.getInsets(
			WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout()
		);
		// 只跟踪真实顶部安全区（系统栏与刘海）。
		int topPx = realSysInsets.top;
		// Keeping only the maximum means a brief drop, such as a hidden status bar, never shrinks
		// the page's top padding.
		if (topPx > maxRealTopPx) maxRealTopPx = topPx;
		final int topPxStable = maxRealTopPx;

		// post 到 WebView 消息队列后再读取 layoutParams.topMargin 差值
		webView.post(() -> {
			ViewGroup.LayoutParams lp = webView.getLayoutParams();
			int marginTopPx = 0;
			if (lp instanceof ViewGroup.MarginLayoutParams) {
				marginTopPx = ((ViewGroup.MarginLayoutParams) lp).topMargin;
			}

			// 算出 WebView 顶边距顶部 (全屏高度) 的绝对空洞值，传给网页的 CSS 变量体系
			int extraTopPx = Math.max(0, topPxStable - marginTopPx);

			DisplayMetrics dm = getResources().getDisplayMetrics();
			float density = dm.density > 0 ? dm.density : 1.0f;
			// For example, a stable top of 120 px with a 24 px margin leaves 96 px, and at density
			// 3.0 that is 32, written as "32px".
			int extraTopDp = Math.round(extraTopPx / density);
			String val = extraTopDp + "px";

			String js = String.format(
				Locale.US,
				"(function(){try{" +
					"var s=document.documentElement.style;" +
					"if(s.getPropertyValue('--safe-area-inset-top')!=='%s')s.setProperty('--safe-area-inset-top','%s');" +
				"}catch(e){}})();",
				val,
				val
			);

			// The script changes the property only when its value differs, so repeated insets
			// passes cause no needless style writes.
			webView.evaluateJavascript(js, null);
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
}
