/*
 * Resolves the logged-in user and, through that user's linked broker record, whether the broker
 * handles rentals or sales and which agency it belongs to. getCodUsuario reads the current
 * authentication context, getCorCodigo maps a user to a broker code through the "Usuario" entity,
 * and the flag and agency methods look that broker up in "TimCorretor". Each call queries the
 * entities again; no result is kept between calls.
 */
package br.com.meldaria.timimob.model.utils.ctx;

import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.timimob.model.utils.jape.EntityFacadeW;
import br.com.meldaria.timimob.model.utils.jape.WrapperVO;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;

public class TimAuthenticationInfo {

	EntityFacadeW dwf = EntityFacadeW.newDWF();

	public BigDecimal getCodUsuario() throws Exception {
		AuthenticationInfo auth = AuthenticationInfo.getCurrentOrNull();
		if (auth != null) {
			return auth.getUserID();
		}
		// With no current authentication the result is zero rather than null, so getCorCodigo()
		// still looks up a "Usuario" with primary key zero.
		return BigDecimal.ZERO;
	}

	public BigDecimal getCorCodigo(BigDecimal codUsu) throws Exception {
		WrapperVO vo = dwf.findEntityByPrimaryKey("Usuario", codUsu);
		return vo.asBigDecimal("CORCODIGO");

	}

	public BigDecimal getCorCodigo() throws Exception {
		return getCorCodigo(getCodUsuario());
	}

	public boolean ehLocacao() throws Exception {
		BigDecimal codCorretor = getCorCodigo();
		if (codCorretor != null) {
			WrapperVO corretor = dwf.findEntityByPrimaryKey("TimCorretor",
					getCorCodigo());
			// A null CORLOCACAO becomes empty and counts as false; only the exact value "S" gives
			// true.
			return StringUtils.getNullAsEmpty(
					corretor.asString("CORLOCACAO")).equals("S");
		}
		return false;
	}

	public boolean ehVenda() throws Exception {
		BigDecimal codCorretor = getCorCodigo();
		if (codCorretor != null) {
			WrapperVO corretor = dwf.findEntityByPrimaryKey("TimCorretor",
					getCorCodigo());
			// Same rule as for rentals: only "S" in CORVENDA gives true.
			return StringUtils.getNullAsEmpty(
					corretor.asString("CORVENDA")).equals("S");
		}
		return false;
	}

	public BigDecimal getImobiliaria() throws Exception {
		BigDecimal codCorretor = getCorCodigo();
		if (codCorretor != null) {
			WrapperVO corretorVO = dwf
					.findEntityByPrimaryKey("TimCorretor", codCorretor);
			return corretorVO.asBigDecimal("CORIMOBILIARIA");
		}
		return null;
	}

}
