/*
 * Shows the driver's schedule page in a WebView. onCreate wires the toolbar back button and the
 * vehicle title, then takes the page URL from the handshake response's general settings and passes
 * it to loadDataInWebViewSettings. That method shows a toast for an empty URL. Otherwise it
 * configures the WebView, appends driver and vehicle numbers when the URL has a query part, and
 * loads the page. It reads driver and handshake state from StaticDeclarations, which must be set
 * before this activity starts.
 */
package ralleren.driver;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import ralleren.driver.common.StaticDeclarations;

@SuppressWarnings("deprecation")
public class DriverScheduleWebActivity extends FragmentActivity{
	
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web_screen);

		
		RelativeLayout mRoot = (RelativeLayout) findViewById(R.id.root_view);
		Toolbar toolbar = (Toolbar) mRoot.findViewById(R.id.driver_schedule_title_toolbar);
		ImageView driverScheduleBackButton = (ImageView) toolbar.findViewById(R.id.Driver_toolbar_back_button);
		TextView tvTitle = (TextView) toolbar.findViewById(R.id.DRIVER_SCHEDULE_TOOLBAR_TITLE);
		WebView webView = (WebView) findViewById(R.id.webView1);
		
		
		driverScheduleBackButton.setOnClickListener(new View.OnClickListener() {
	            @Override
                public void onClick(View v) {
		                    // The toolbar arrow behaves the same as the system back key.
		                    onBackPressed();
		                }
		            });
		
		tvTitle.setText("Vehicle# "+StaticDeclarations.driver.getVehicleNumber());
		
		String url = StaticDeclarations.handShakeResponse.getSDGeneralSettings().getSDMiscInfoPage_URL();

		loadDataInWebViewSettings(webView, url);
		
	}
	
	private void loadDataInWebViewSettings(final WebView webView, String url) {
		// isEmpty throws on a null URL, so the settings must hold a string; an empty one only
		// shows the toast and nothing is loaded.
		if(url.isEmpty()){
			Toast.makeText(this, "No link available for Schedule", Toast.LENGTH_SHORT).show();
		} else {
			WebSettings webSettings = webView.getSettings();
			// Wide viewport with overview mode off honors the page's viewport tag without zooming
			// out to fit the screen.
			webSettings.setLoadWithOverviewMode(false);
			webSettings.setUseWideViewPort(true);
			webSettings.setJavaScriptEnabled(true);
			webSettings.setLoadsImagesAutomatically(true);
			
			// setMixedContentMode exists only from API 21, so the guard keeps older devices from
			// calling a missing method; there, the WebView keeps its default mixed-content
			// handling. A secure page loads nothing over plain HTTP.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            }
			
			// Driver and vehicle numbers are only appended when the URL already carries a query part
			if (url.endsWith("?")) {
				// For example, "page?" with driver 12 and vehicle 7 becomes
				// "page?driverno=12&vehicleno=7".
				url = url + "driverno=" + StaticDeclarations.driver.getDriverNumber() + "&vehicleno="
						+ StaticDeclarations.driver.getVehicleNumber();
			} else if (url.contains("?")) {
				// For example, "page?a=1" becomes "page?a=1&driverno=12&vehicleno=7".
				url = url + "&driverno=" + StaticDeclarations.driver.getDriverNumber() + "&vehicleno="
						+ StaticDeclarations.driver.getVehicleNumber();
			}
			// A URL without "?" is loaded unchanged.
			webView.loadUrl(url);
		}
	}

}
