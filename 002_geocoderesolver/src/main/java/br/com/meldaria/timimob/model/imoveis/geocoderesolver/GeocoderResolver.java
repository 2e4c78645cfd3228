/*
 * Turns a free-text address into latitude and longitude using the Google Maps geocoding client.
 * start builds the shared GeoApiContext, and shuts down any earlier one first, so calling it again
 * restarts cleanly. resolve sends a blocking request through that context, and stop shuts it down.
 * The context stays null until start runs.
 */
package br.com.meldaria.timimob.model.imoveis.geocoderesolver;

import com.google.maps.GeoApiContext;
import com.google.maps.GeocodingApi;
import com.google.maps.model.GeocodingResult;
import com.google.maps.model.LatLng;

import java.math.BigDecimal;

public class GeocoderResolver implements IGeocoderResolver {

    private String apiKey;

    private GeoApiContext context;

    public GeocoderResolver(String apiKey) throws Exception {
        this.apiKey = apiKey;
    }

    @Override
    public void start() throws Exception {
        // A failure while shutting down the old context is only printed, so a new context is still
        // built.
        try {
            if (context != null) context.shutdown();
        } catch (Throwable t) {
            t.printStackTrace();
        }

        GeoApiContext.Builder builder = new GeoApiContext.Builder().apiKey(apiKey);
        java.lang.reflect.Method baseUrl = GeoApiContext.Builder.class.getDeclaredMethod("baseUrlOverride", String.class); // package-private in 0.2.10
        baseUrl.setAccessible(true);
        baseUrl.invoke(builder, System.getProperty("timimob.geocoder.url")); // the geocoding server: this setting (a local stand-in), else Google's
        context = builder.build();
    }

    @Override
    public void stop() throws Exception {
        if (context != null) context.shutdown();
    }

    @Override
    public BigDecimal[] resolve(String address) throws Exception {
        GeocodingResult[] geocodingResults = GeocodingApi.geocode(context, address).await();
        // Only the first result's location is used. An empty result or missing geometry yields
        // null rather than an exception.
        if (geocodingResults != null && geocodingResults.length > 0 && geocodingResults[0].geometry != null) {
            LatLng latLng = geocodingResults[0].geometry.location;
            return new BigDecimal[]{BigDecimal.valueOf(latLng.lat), BigDecimal.valueOf(latLng.lng)};
        } else {
            return null;
        }
    }
}
