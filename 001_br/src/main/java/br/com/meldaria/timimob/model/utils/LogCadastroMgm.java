/*
 * Stamps audit fields on the VO carried by a persistence event. The setters choose which
 * properties receive the user code and the current time. Then inserting() or updating() fills
 * those properties for the matching event. Any property left unnamed stays null and is skipped, so
 * the names must be set before the hook is called.
 */
package br.com.meldaria.timimob.model.utils;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.timimob.model.utils.ctx.TimAuthenticationInfo;

import com.meldaria.util.TimeUtils;

import java.sql.Timestamp;

public class LogCadastroMgm {

	private PersistenceEvent event;

	private String fieldUsuInclusao;
	private String fieldUsuAlteracao;
	private String fieldDtInclusao;
	private String fieldDtAlteracao;

	public LogCadastroMgm(PersistenceEvent event) {
		this.event = event;
	}

	public void setFieldUsuInclusao(String fieldUsoInclusao) {
		this.fieldUsuInclusao = fieldUsoInclusao;
	}

	public void setFieldUsuAlteracao(String fieldUsoAlteracao) {
		this.fieldUsuAlteracao = fieldUsoAlteracao;
	}

	/**
	 * The Dh setter stores into the Dt field that inserting() and updating() read.
	 */
	public void setFieldDhInclusao(String fieldDtInclusao) {
		this.fieldDtInclusao = fieldDtInclusao;
	}

	public void setFieldDhAlteracao(String fieldDtAlteracao) {
		this.fieldDtAlteracao = fieldDtAlteracao;
	}

	/**
	 * implementação do método beforeInsert()
	 */
	public void inserting() throws Exception {
		DynamicVO vo = (DynamicVO) this.event.getVo();
		TimAuthenticationInfo info = new TimAuthenticationInfo();	
		
		if (this.fieldUsuInclusao != null) {
			vo.setProperty(this.fieldUsuInclusao, info.getCodUsuario());
		}

		// On insert the alteration user is filled as well, so a new record starts with the same
		// creating and last-changing user.
		if (this.fieldUsuAlteracao != null) {
			vo.setProperty(this.fieldUsuAlteracao, info.getCodUsuario());
		}
		
		// The time is read once, so on insert the inclusion and alteration dates get exactly the
		// same instant.
		Timestamp dhAgora = TimeUtils.getNow();
		
		if (this.fieldDtInclusao != null) {
			vo.setProperty(this.fieldDtInclusao, dhAgora);
		}
		
		if (this.fieldDtAlteracao != null) {
			vo.setProperty(this.fieldDtAlteracao, dhAgora);
		}
	}

	/**
	 * implementação do método beforeUpdate()
	 */
	public void updating() throws Exception {
		DynamicVO vo = (DynamicVO) this.event.getVo();
		TimAuthenticationInfo info = new TimAuthenticationInfo();
		
		if (this.fieldUsuAlteracao != null) {
			vo.setProperty(this.fieldUsuAlteracao, info.getCodUsuario());
		}

		Timestamp dhAgora = TimeUtils.getNow();
		
		if (this.fieldDtAlteracao != null) {
			vo.setProperty(this.fieldDtAlteracao, dhAgora);
		}

		// The user and date properties were changed inside the hook, so the modified fields are
		// flagged for reevaluation.
		this.event.getModifingFields().setReavaliate(true);
	}
}
