/*
 * Holds a latitude/longitude pair as BigDecimals and truncates both to 10 places whenever they are
 * set, but only while the pair is valid, meaning both are non-null and nonzero. createFromImovel
 * substitutes zero for missing GPS columns, which then counts as invalid. createFromEmpresa goes
 * through the text constructor.
 */
package br.com.meldaria.timimob.model.imoveis;

import br.com.meldaria.jape.vo.DynamicVO;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;

public class LatLng {
	private BigDecimal lat;
	private BigDecimal lng;
	
	public static LatLng createFromImovel(DynamicVO imovelVO){
		return new LatLng (imovelVO.asBigDecimalOrZero("IMVLATITUDEGPS"), imovelVO.asBigDecimalOrZero("IMVLONGITUDEGPS") );
	}

	public static LatLng createFromEmpresa(DynamicVO empresaVO){
		return new LatLng (empresaVO.asString ("LATITUDE"), empresaVO.asString ("LONGITUDE"));
	}

	public LatLng(BigDecimal lat, BigDecimal lng) {
		this.lat = lat;
		this.lng = lng;
		
		resize();
	}

	/**
	 * Blank or null text leaves a coordinate null, and both fields stay null unless both texts are
	 * present. Non-numeric text throws NumberFormatException from new BigDecimal.
	 */
	public LatLng(String lat, String lng) {
		
		lat = StringUtils.getNullAsEmpty(lat).trim();
		lng = StringUtils.getNullAsEmpty(lng).trim();

		lat = StringUtils.getEmptyAsNull(lat);
		lng = StringUtils.getEmptyAsNull(lng);

		if (lat != null && lng != null) {
			this.lat = new BigDecimal(lat);
			this.lng = new BigDecimal(lng);			
		}
		
		resize();
	}
	
	public void resize (){
		trunc ();
	}

	public void trunc (){
		if (!isValid()) return;
		
		lat = BigDecimalUtil.truncate(lat, 10);
		lng = BigDecimalUtil.truncate(lng, 10);				
	}

	/**
	 * Zero in either coordinate makes the pair invalid, for example (0, -46.6).
	 */
	public boolean isValid (){
		return ((lat != null && lng != null) && (lat.compareTo(BigDecimal.ZERO) != 0 && lng.compareTo(BigDecimal.ZERO) != 0));
	}

	public BigDecimal getLat() {
		return lat;
	}
	
	/**
	 * Setting one side truncates it only if the other side already makes the pair valid.
	 */
	public void setLat(BigDecimal lat) {
		this.lat = lat;
		resize ();
	}
	
	public BigDecimal getLng() {
		return lng;
	}
	
	public void setLng(BigDecimal lng) {
		this.lng = lng;		
		resize ();		
	}
	
	public String getLatAsString (){
		return (lat != null ? lat.toString () : null);
	}
	
	public String getLngAsString (){
		return (lng != null ? lng.toString () : null);
	}
	
}
