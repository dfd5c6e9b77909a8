/*
 * Shows the page at datos.WebURL in a WebView with JavaScript, geolocation and plugins enabled. A
 * back button steps through the WebView's own history, and a spinner shown at start is hidden two
 * seconds after a page finishes.
 */
package com.calteto.tkbonanza;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.calteto.tkbonanza.Infromacion.datos;

public class WebViewFragment extends Fragment{
	WebView mWeb; 
	private ProgressBar pbar;
	private Button btn_atras;
	private View view;
	
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

		view = inflater.inflate(R.layout.fragment_pagina_web, container, false);
		
		btn_atras = view.findViewById(R.id.btn_back);
		btn_atras.setOnClickListener(new Button.OnClickListener() { 
			public void onClick(View v){
								
				  // With no history left, a toast is shown instead of leaving the fragment.
				  if(mWeb.canGoBack() == true){
					mWeb.goBack();
				  }else{
					 Toast.makeText(getActivity(), "No hay actividad en el historial.", Toast.LENGTH_LONG).show();
				  }
			 	}//FIN ONCLIC 
			});
		mWeb = view.findViewById(R.id.webViewta);
		WebSettings webSettings = mWeb.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setGeolocationEnabled(true);
		webSettings.setPluginState(WebSettings.PluginState.ON);
		
		pbar= view.findViewById(R.id.progressBar1);
		pbar.setVisibility(View.VISIBLE);
		// Returning true after loadUrl keeps every clicked link inside this WebView instead of
		// passing it to another app.
		mWeb.setWebViewClient(new WebViewClient(){
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true; 
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				// A page may finish after the fragment has left its activity, with no spinner to hide.
				if (getActivity() == null) {
					return;
				}
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The spinner is hidden 2000 ms after the page finishes, not at once.
						new Handler().postDelayed( new Runnable()
						{
							public void run()
							{	
								pbar.setVisibility(View.GONE);
							}
						}, 2000 ); // cargando página
					}
				});


			}
		}); 

		mWeb.loadUrl(datos.WebURL);


		return view;
	}


}
