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
        try {
            if (context != null) context.shutdown();
        } catch (Throwable t) {
            t.printStackTrace();
        }

        context = new GeoApiContext.Builder().apiKey(apiKey).build();
    }

    @Override
    public void stop() throws Exception {
        if (context != null) context.shutdown();
    }

    @Override
    public BigDecimal[] resolve(String address) throws Exception {
        GeocodingResult[] geocodingResults = GeocodingApi.geocode(context, address).await();
        if (geocodingResults != null && geocodingResults.length > 0 && geocodingResults[0].geometry != null) {
            LatLng latLng = geocodingResults[0].geometry.location;
            return new BigDecimal[]{BigDecimal.valueOf(latLng.lat), BigDecimal.valueOf(latLng.lng)};
        } else {
            return null;
        }
    }
}
