/*
 * Contract for a lifecycle-managed service that turns an address text into coordinates.
 */
package br.com.meldaria.timimob.model.imoveis.geocoderesolver;

import java.math.BigDecimal;

public interface IGeocoderResolver {

    void start() throws Exception;

    void stop() throws Exception;

    BigDecimal[] resolve(String address) throws Exception;

}
