/*
 * Sends geocoding requests as JSON POSTs to the host from AppPreferences and maps the replies to
 * Address objects. Both methods pass the request's language and its toJson text to the shared
 * HttpUtil. Each returns a new list, empty when the call or the parsing fails, and never null.
 */
package com.quanenor.terminal.util.geocoder.remote;

import com.quanenor.terminal.util.geocoder.model.Address;
import com.quanenor.terminal.util.geocoder.remote.dto.AddressAutocomplete;
import com.quanenor.terminal.util.geocoder.remote.dto.AddressDetails;
import com.quanenor.terminal.util.geocoder.remote.dto.AutocompleteRequest;
import com.quanenor.terminal.util.geocoder.remote.dto.ReverseRequest;
import com.quanenor.terminal.util.AppPreferences;
import com.quanenor.terminal.util.http.HttpUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A http geocoder that talks to our server to return geocoding results.
 */
public class RemoteGeocoder {

   /**
    * One HttpUtil is kept per instance and reused by both methods.
    */
   HttpUtil client = new HttpUtil();

   public List<Address> autocomplete(AutocompleteRequest request){
      String geocoderHost = AppPreferences.getGeocoderHost();

      List<Address> result = new ArrayList<Address>();
      String response = client.postWithTimeout(geocoderHost + "/api/geocoder/autocomplete", request.getLanguage(), request.toJson().toString(), 1000 );

      if( response != null ) {
         try {
            JSONArray resArr = new JSONArray(response);
            for (int i = 0; i < resArr.length(); i++) {
               // Each element is parsed in its own try. An element whose source or type does not
               // name an enum constant is skipped, and the remaining elements are still added.
               try {
                  JSONObject jobj = resArr.getJSONObject(i);

                  AddressAutocomplete dto = AddressAutocomplete.fromJson(jobj);

                  Address place = new Address(dto);
                  result.add(place);
               } catch (Exception e) {
                  e.printStackTrace();
               }
            }
         } catch (Exception e) {
            e.printStackTrace();
         }
      }

      return result;
   }



   public List<Address> reverse( ReverseRequest request){
      String geocoderHost = AppPreferences.getGeocoderHost();

      List<Address> result = new ArrayList<Address>();
      String response = client.postWithTimeout(geocoderHost + "/api/geocoder/reverse", request.getLanguage(), request.toJson().toString() , 1000);

      if( response != null ) {
         try {
            // The reverse reply is read as a single JSON object, so the list holds at most one
            // Address. Any parse failure leaves it empty.
            JSONObject jobj = new JSONObject(response);

            AddressDetails dto = AddressDetails.fromJson(jobj);
            dto.toString();
            Address place = new Address(dto);
            result.add(place);
         } catch (Exception e) {
            e.printStackTrace();
         }
      }

      return result;
   }


}
