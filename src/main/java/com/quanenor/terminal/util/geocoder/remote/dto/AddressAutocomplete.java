/*
 * Pairs a prediction with its details, parsed from one autocomplete array element. Each part is
 * read by its own fromJson, from the addressPrediction and addressDetails objects.
 */
package com.quanenor.terminal.util.geocoder.remote.dto;

import java.util.Objects;

import org.json.JSONObject;

/**
 * Describes a single result item from a remote autocomplete call.
 */
public class AddressAutocomplete {

   private AddressPrediction prediction;

   private AddressDetails details;

   public static AddressAutocomplete fromJson(JSONObject json) {
      if (json == null) return null;
      AddressAutocomplete dto = new AddressAutocomplete();
      // optJSONObject gives null for an absent or non-object key, and the part parsers pass that
      // through as a null field. An IllegalArgumentException from their enum lookups propagates to
      // the caller.
      dto.setPrediction(AddressPrediction.fromJson(json.optJSONObject("addressPrediction")));
      dto.setDetails(AddressDetails.fromJson(json.optJSONObject("addressDetails")));
      return dto;
   }

   public AddressDetails getDetails() {
      return this.details;
   }

   public AddressPrediction getPrediction() {
      return this.prediction;
   }

   public AddressAutocomplete setDetails(AddressDetails details) {
      this.details = details;
      return this;
   }

   public AddressAutocomplete setPrediction(AddressPrediction prediction) {
      this.prediction = prediction;
      return this;
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      AddressAutocomplete that = (AddressAutocomplete) o;
      // Both parts must be equal, and AddressDetails compares only addressLine.
      return Objects.equals(prediction, that.prediction) && Objects.equals(details, that.details);
   }


   @Override
   public String toString() {
      return "AddressAutocompleteDTO{" +
            "addressPrediction=" + prediction +
            ", addressDetails=" + details +
            '}';
   }
}
