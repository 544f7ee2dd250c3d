/*
 * Opens a map app at a location taken from an event's extras, using a geo URI. Latitude and
 * longitude go through decript, are truncated to six decimals and may be followed by an encoded
 * address query; without extras nothing happens.
 */
package com.ixvito.mtho2o.user.event.handlers;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.eagletsoft.mobi.common.event.Event;
import com.eagletsoft.mobi.common.event.IEventHandler;

import java.math.RoundingMode;
import java.text.DecimalFormat;

import org.apache.commons.lang3.StringUtils;

public class GoThirdPartMapHandler implements IEventHandler {

	@Override
	public Bundle handle(Event evt) {
		Activity context = (Activity) evt.getSource();
		Bundle bundle = evt.getExtra();

		if (bundle != null) {
			
			double latitude = bundle.getDouble("latitude");
			double longitude = bundle.getDouble("longitude");
			
			double[] rets = decript(longitude, latitude);
			longitude = rets[0];
			latitude = rets[1];
			
			DecimalFormat df = new DecimalFormat("0.000000");
			// DOWN truncates toward zero, so 31.2345678 becomes 31.234567 and -31.2345678 becomes
			// -31.234567.
			df.setRoundingMode(RoundingMode.DOWN);

			String address = bundle.getString("Address");
			Uri mUri;
			if (StringUtils.isEmpty(address)) {
				mUri = Uri.parse("geo:" + df.format(latitude) + "," + df.format(longitude));
			} else {
				// Uri.encode percent-escapes the address so spaces or other characters cannot
				// break the query part.
				mUri = Uri.parse("geo:" + df.format(latitude) + "," + df.format(longitude) + "?q=" + Uri.encode(address));
			}
			Log.d("TEST", "geo:" + df.format(longitude) + "," + df.format(latitude) + "?q=" + address);
			try {
				context.startActivity(new Intent(Intent.ACTION_VIEW, mUri));
			} catch (ActivityNotFoundException e) {
				Toast.makeText(context, "未找到地图应用", Toast.LENGTH_SHORT).show();
			}
		}
		return null;
	}

	/**
	 * Shifts both inputs by fixed offsets, then rebuilds the point from a slightly perturbed
	 * radius and angle, returning longitude first, then latitude.
	 */
	private double[] decript(double bd_lon, double bd_lat) {  
        double x_pi = 3.14159265358979324 * 3000.0 / 180.0;  
        double x = bd_lon - 0.0065;  
        double y = bd_lat - 0.006;  
        double z = Math.sqrt(x * x + y * y) - 0.00002 * Math.sin(y * x_pi);  
        double theta = Math.atan2(y, x) - 0.000003 * Math.cos(x * x_pi);  
          
        return new double[]{z * Math.cos(theta), z * Math.sin(theta)};  
    } 
}
