/*
 * Picks one AddressProvider when constructed, based on a provider name, and forwards forward
 * searches and reverse lookups to it. The provider's list is returned unchanged. Every provider
 * gets the application context from MyApplication.
 */
package com.quanenor.terminal.util.geocode;

import com.quanenor.terminal.app.MyApplication;
import com.quanenor.terminal.util.geocoding.provider.AddressProvider;
import com.quanenor.terminal.util.geocoding.provider.GoogleAddressProvider;
import com.quanenor.terminal.util.geocoding.provider.HereAddressProvider;
import com.quanenor.terminal.util.geocoding.provider.LocalAddressProvider;
import com.quanenor.terminal.util.geocoding.provider.WebServiceAddressProvider;
import com.quanenor.terminal.util.geocoder.model.Address;

import java.util.List;
import java.util.Locale;

public class GeocoderFacade {

	/**
	 * The constructor sets this in every branch, so the null checks in search and reverse only
	 * matter if a subclass clears it.
	 */
	protected AddressProvider provider = null;

	/**
	 * Unknown names fall back to HERE. geoProvider must not be null, because a switch on a null
	 * string throws. The locale is built from language "pl" and country "PL".
	 */
	public GeocoderFacade(String geoProvider){
		switch(geoProvider){
			case "QUANENOR":
				this.provider = new WebServiceAddressProvider(MyApplication.getInstance().getApplicationContext(), new Locale("pl", "PL"));
				break;
			case "GOOGLE":
				this.provider = new GoogleAddressProvider(MyApplication.getInstance().getApplicationContext(), new Locale("pl", "PL"));
				break;
			case "PELIAS":
				this.provider = new LocalAddressProvider(MyApplication.getInstance().getApplicationContext(), new Locale("pl", "PL"));
				break;
			case "HERE":
			default:
				this.provider = new HereAddressProvider(MyApplication.getInstance().getApplicationContext(), new Locale("pl", "PL"));
		};
	}

	/**
	 * Passes the query and coordinates through unchanged; how lat and lon shape the results is up
	 * to the provider.
	 */
	public List<Address> search(String word, double lat, double lon){
		if(provider == null){
			return null;
		}else{
			return provider.search(word, lat, lon);
		}

	}

	/**
	 * Returns the provider's addresses for the coordinate pair, or null when no provider is set.
	 */
	public List<Address> reverse(double lat, double lon){
		if(provider == null){
			return null;
		}else{
			return provider.reverseGeocode(lat, lon);
		}
	}
}
