// Stand-in for the ERP host's typed value object of its e-mail queue (not the real product): a row of
// MSDFilaMensagem (TMDFMG), written through setXXX(v) = setProperty("XXX", v) (see DynamicVOPojo.wrapInterface).
package br.com.meldaria.modelcore.dwfdata.vo.tmd;

import br.com.meldaria.jape.vo.DynamicVO;

import java.math.BigDecimal;

public interface MSDFilaMensagemVO extends DynamicVO {
	void setASSUNTO(String value);

	void setCODCON(BigDecimal value);

	void setCODMSG(BigDecimal value);

	void setEMAIL(String value);

	void setMAXTENTENVIO(BigDecimal value);

	void setMENSAGEM(char[] value);

	void setMIMETYPE(String value);

	void setNUANEXO(BigDecimal value);

	void setSTATUS(String value);

	void setTIPOENVIO(String value);
}
