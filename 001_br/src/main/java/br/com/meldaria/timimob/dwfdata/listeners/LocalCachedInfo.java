/*
 * Per-event lazy cache for a persistence listener. It keeps the PersistenceEvent and loads the
 * detail VO, the related Financeiro and TimTipoDetalhamento rows, the modified fields and
 * MGEParameters values only when first asked, then reuses them. getFinVO and getHistVO both read
 * their keys from getDetaVO, so the detail VO is resolved first and both lookups share it.
 * Parameter getters go through one map cache, and the required* variants add a null check that
 * raises TIM_E01029. Nothing is ever reset, so each value stays fixed for the life of the object.
 */
package br.com.meldaria.timimob.dwfdata.listeners;

import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.timimob.model.utils.MGEParameters;
import br.com.meldaria.timimob.model.utils.PersistenceEventUtils;
import br.com.meldaria.timimob.model.utils.jape.EntityFacadeW;
import br.com.meldaria.timimob.model.utils.jape.WrapperVO;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

class LocalCachedInfo {
	
	/**
	 * Created on the first getDWF call and then shared by the finVO and histVO lookups.
	 */
	private EntityFacadeW dwf;
	private PersistenceEvent event;
	private ModifingFields modFields;
	private DynamicVO detaVO;
	private WrapperVO finVO;
	private WrapperVO histVO;
	/**
	 * Parameter values keyed "group:name". A null value is stored too, so a parameter that is not
	 * configured is looked up only once.
	 */
	private Map<String, Object> parameters;

	public LocalCachedInfo(PersistenceEvent event) {
		this.event = event;
		this.parameters = new HashMap<String, Object>();
	}

	public PersistenceEvent getEvent() {
		return this.event;
	}

	public EntityFacadeW getDWF() {
		if (this.dwf == null) { this.dwf = EntityFacadeW.newDWF(); }
		return this.dwf;
	}

	public ModifingFields getModFields() {
		if (this.modFields == null) {
			// only update events (types 4 and 5) carry modified fields
			if ((4 == this.getEvent().getType())
				|| (5 == this.getEvent().getType())) {
				this.modFields = this.getEvent().getModifingFields();
			}
		}
		// For other event types this stays null, and each later call repeats the type test because
		// nothing is cached.
		return this.modFields;
	}

	public DynamicVO getDetaVO() throws Exception {
		if (this.detaVO == null) {
			// type 3 events have the VO rebuilt from the event data
			if (3 == this.getEvent().getType())
			                { this.detaVO = PersistenceEventUtils.buildVO(this.getEvent()); }
			else { this.detaVO = (DynamicVO) this.getEvent().getVo(); }
		}
		return this.detaVO;
	}
	
	public WrapperVO getFinVO() throws Exception {
		if (this.finVO == null) {
			// The primary key is the detail's DTLPARCELA value. A null result is not kept, so a
			// missing row is searched for again on every call.
			this.finVO = this.getDWF().findByPK("Financeiro", this.getDetaVO().getProperty("DTLPARCELA"));
		}
		return this.finVO;
	}
	
	public WrapperVO getHistVO() throws Exception {
		if (this.histVO == null) {
			this.histVO = this.getDWF().findByPK("TimTipoDetalhamento", this.getDetaVO().getProperty("DTLHISTORICO"));
		}
		return this.histVO;
	}
	
	private String buildParamCacheKey(String group, String name) {
		return group + ":" + name;
	}
	
	public Object getParameter(String group, String name) throws Exception {
		String key = this.buildParamCacheKey(group, name);
		Object value = null;
		// containsKey, not a null test on get, tells a cached null apart from a key never read.
		// For example, two calls to getParameter("G", "X") that both return null create
		// MGEParameters only once.
		if (this.parameters.containsKey(key)) { value = this.parameters.get(key); }
		else {
			MGEParameters params = new MGEParameters(group);
			value = params.getParameter(name);
			this.parameters.put(key, value);
		}
		return value;
	}
	
	/**
	 * Throws TIM_E01029 naming the parameter when the value is null. Any non-null value passes.
	 */
	public void required(String paramName, Object paramValue) throws Exception {
		if (paramValue == null) {
			throw (MGEModelException) SKError.registry(
				TSLevel.ERROR, "TIM_E01029", new MGEModelException("O parametro \"" + paramName + "\" não foi configurado."));
		}
	}
	
	public String asString(String group, String paramName) throws Exception {
		// The cast throws ClassCastException when the stored value is of another type. A null
		// value passes through the cast.
		return (String) this.getParameter(group, paramName);
	}
	
	public String requiredAsString(String group, String paramName) throws Exception {
		String param = this.asString(group, paramName);
		this.required(paramName, param);
		return param;
	}
	
	public BigDecimal asBigDecimal(String group, String paramName) throws Exception {
		return (BigDecimal) this.getParameter(group, paramName);
	}
	
	public BigDecimal requiredAsBigDecimal(String group, String paramName) throws Exception {
		BigDecimal param = this.asBigDecimal(group, paramName);
		this.required(paramName, param);
		return param;
	}
	
	/**
	 * Returns null for an unset parameter, so a caller that unboxes the result must handle that
	 * case.
	 */
	public Boolean asBoolean(String group, String paramName) throws Exception {
		return (Boolean) this.getParameter(group, paramName);
	}
	
}
