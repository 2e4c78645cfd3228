/*
 * Finds the company behind a property through its administration contract and agency. resolve uses
 * the rental contract IMVULTADM, or the sale contract IMVULTADMVENDA when that is null, and loads
 * it. It takes the agency from ADMIMOBILIARIA, or from ADMIMOB2 when that is 0. With no contract,
 * or with both agency fields at 0, it loads the agency code held in a required system parameter.
 * The company is the agency's Empresa reference. Getters return null until resolve runs, and each
 * resolve clears the earlier results.
 */
package br.com.meldaria.timimob.model.imoveis;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.timimob.model.utils.MGEParameters;
import br.com.meldaria.timimob.model.utils.jape.EntityFacadeW;

import java.math.BigDecimal;

public class EmpresaByImovelResolver {

	private EntityFacadeW dwf;

	private DynamicVO imovelVO;
	private DynamicVO contratoAdmVO;
	private DynamicVO imobiliariaVO;
	private DynamicVO empresaVO;

	private void initialize() throws Exception {
		dwf = EntityFacadeW.newDWF();
	}

	/**
	 * Loads the TimImovel row by primary key; initialize must run first because findByPK uses the
	 * facade it creates.
	 */
	public EmpresaByImovelResolver(BigDecimal imvcodigo) throws Exception {
		initialize();
		this.imovelVO = dwf.findByPK("TimImovel", imvcodigo);
	}

	public EmpresaByImovelResolver(DynamicVO imovelVO) throws Exception {
		initialize();
		this.imovelVO = imovelVO;
	}

	public void resolve() throws Exception {
		contratoAdmVO = null;
		imobiliariaVO = null;
		empresaVO = null;

		EntityFacade dwfEntityFacade = dwf.getDWF();

		BigDecimal contratoAdm = null;

		BigDecimal contratoAdmLocacao = imovelVO.asBigDecimal("IMVULTADM");
		BigDecimal contratoAdmVenda = imovelVO.asBigDecimal("IMVULTADMVENDA");

		contratoAdm = contratoAdmLocacao;

		if (contratoAdm == null) {
			contratoAdm = contratoAdmVenda;
		}

		if (contratoAdm != null) {
			contratoAdmVO = (DynamicVO) dwfEntityFacade
					.findEntityByPrimaryKeyAsVO("TimContratoAdm", contratoAdm);

			// A value of 0 moves on to the second slot; if both are 0, the fallback below applies.
			if (contratoAdmVO.asInt("ADMIMOBILIARIA") != 0) {
				imobiliariaVO = (DynamicVO) dwfEntityFacade
						.findEntityByPrimaryKeyAsVO("TimImobiliaria",
								contratoAdmVO.getProperty("ADMIMOBILIARIA"));
			} else if (contratoAdmVO.asInt("ADMIMOB2") != 0) {
				imobiliariaVO = (DynamicVO) dwfEntityFacade
						.findEntityByPrimaryKeyAsVO("TimImobiliaria",
								contratoAdmVO.getProperty("ADMIMOB2"));
			}
		}

		if (imobiliariaVO == null) {
			BigDecimal imbcodigo = MGEParameters.requiredAsBigDecimal(
					"mge.tim", "br.com.meldaria.timimob.parametro.timimblocimv");
			imobiliariaVO = (DynamicVO) dwfEntityFacade
					.findEntityByPrimaryKeyAsVO("TimImobiliaria", imbcodigo);
		}

		empresaVO = imobiliariaVO.asDymamicVO("Empresa");
	}

	public DynamicVO getContratoAdmVO() {
		return contratoAdmVO;
	}

	/**
	 * Values set here are cleared by the next resolve.
	 */
	public void setContratoAdmVO(DynamicVO contratoAdmVO) {
		this.contratoAdmVO = contratoAdmVO;
	}

	public DynamicVO getImobiliariaVO() {
		return imobiliariaVO;
	}

	public void setImobiliariaVO(DynamicVO imobiliariaVO) {
		this.imobiliariaVO = imobiliariaVO;
	}

	public DynamicVO getEmpresaVO() {
		return empresaVO;
	}

	public void setEmpresaVO(DynamicVO empresaVO) {
		this.empresaVO = empresaVO;
	}

}
