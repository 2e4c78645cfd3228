// Stand-in for the ERP host's renegotiation helper (not the real product): renegotiates TGFFIN titles — the originals
// leave the open balance (RECDESP 0) linked by NURENEG, the new titles are created with the same NURENEG, and both
// are recorded in TGFREN — and undoes a renegotiation (new titles removed, originals given back their RECDESP).
package br.com.meldaria.modelcore.financeiro.util;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.dwfdata.keygen.TgfNumKeyGen;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.SPBeanUtils;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class RenegociacaoHelper {
	private BigDecimal codigoUsuario;
	private DadosRenegociacao dadosRenegociacao;

	/** Makes the service context and its user the current ones of this thread. */
	public static void setupContext(ServiceContext ctx) {
		if (ctx != null)
			SPBeanUtils.setupContext(ctx);
	}

	public void setCodigoUsuario(BigDecimal codigoUsuario) {
		this.codigoUsuario = codigoUsuario;
	}

	public void setDadosRenegociacao(DadosRenegociacao dadosRenegociacao) {
		this.dadosRenegociacao = dadosRenegociacao;
	}

	/**
	 * Renegotiates the titles given (PersistentLocalEntity or DynamicVO of Financeiro) together with the original
	 * titles of the data into the data's new titles, and sets the data's renegotiation number.
	 */
	public void renegociar(Collection titulos) throws Exception {
		if (dadosRenegociacao == null)
			throw new IllegalStateException("Dados da renegociação não informados.");
		JapeSession.SessionHandle hnd = JapeSession.open();
		try {
			EntityFacade dwf = EntityFacadeFactory.getDWFFacade();
			Map<BigDecimal, DadosRenegociacao.Financeiro> originais = new LinkedHashMap<BigDecimal, DadosRenegociacao.Financeiro>();
			for (Object titulo : titulos) {
				DynamicVO vo = titulo instanceof DynamicVO ? (DynamicVO) titulo : (DynamicVO) ((PersistentLocalEntity) titulo).getValueObject();
				originais.put(vo.asBigDecimal("NUFIN"), null);
			}
			for (DadosRenegociacao.Financeiro fin : dadosRenegociacao.getTitOriginais())
				originais.put(fin.getNuFin(), fin);
			if (originais.isEmpty())
				throw new MGEModelException("Nenhum título informado para a renegociação.");

			BigDecimal nuReneg = (BigDecimal) new TgfNumKeyGen("TGFREN", "TGFREN", "NURENEG").generateKey(null);
			BigDecimal usuario = usuario();
			BigDecimal recDespOrig = null;
			for (Map.Entry<BigDecimal, DadosRenegociacao.Financeiro> e : originais.entrySet()) {
				PersistentLocalEntity finPLE = dwf.findEntityByPrimaryKey("Financeiro", e.getKey());
				DynamicVO finVO = (DynamicVO) finPLE.getValueObject();
				// a title already out of the balance (RECDESP 0) but in no renegotiation may still be renegotiated
				if (finVO.getProperty("DHBAIXA") != null || finVO.asBigDecimal("NURENEG") != null)
					throw new MGEModelException("Título " + e.getKey() + " já está baixado ou renegociado e não pode ser renegociado.");
				if (recDespOrig == null)
					recDespOrig = finVO.asBigDecimal("RECDESP");
				DadosRenegociacao.Financeiro fin = e.getValue();
				registrar(dwf, nuReneg, e.getKey(), "O", finVO.asBigDecimal("RECDESP"), finVO.asBigDecimal("VLRDESDOB"),
						fin != null ? fin.getVlrJuro() : finVO.asBigDecimal("VLRJURO"), fin != null ? fin.getVlrMulta() : finVO.asBigDecimal("VLRMULTA"), usuario);
				finVO.setProperty("RECDESP", BigDecimal.ZERO);
				finVO.setProperty("NURENEG", nuReneg);
				finVO.setProperty("DTALTER", TimeUtils.getNow());
				finPLE.setValueObject(finVO);
			}

			for (DynamicVO novoVO : dadosRenegociacao.getTitParcelados()) {
				if (novoVO == null)
					continue;
				novoVO.setProperty("NUFIN", null);
				novoVO.setProperty("NURENEG", nuReneg);
				if (novoVO.getProperty("RECDESP") == null)
					novoVO.setProperty("RECDESP", recDespOrig);
				if (!dadosRenegociacao.isManterNossoNumero())
					novoVO.setProperty("NOSSONUM", null);
				dwf.createEntity("Financeiro", novoVO);
				registrar(dwf, nuReneg, novoVO.asBigDecimal("NUFIN"), "N", novoVO.asBigDecimal("RECDESP"), novoVO.asBigDecimal("VLRDESDOB"),
						novoVO.asBigDecimal("VLRJURO"), novoVO.asBigDecimal("VLRMULTA"), usuario);
			}
			dadosRenegociacao.setNureneg(nuReneg);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Undoes a renegotiation: its new titles, if still open and not renegotiated again, are removed and its original
	 * titles go back to their balance.
	 */
	public void desfazer(BigDecimal nuReneg, EntityFacade dwf, JdbcWrapper jdbc) throws Exception {
		JapeSession.SessionHandle hnd = JapeSession.open();
		try {
			FinderWrapper finder = new FinderWrapper("Renegociacao", "this.NURENEG = ?", nuReneg);
			Collection titulos = dwf.findByDynamicFinderAsVO(finder);
			if (titulos.isEmpty())
				throw new MGEModelException("Renegociação " + nuReneg + " não encontrada.");
			for (Object o : titulos) {
				DynamicVO renVO = (DynamicVO) o;
				if (!"N".equals(renVO.asString("TIPO")))
					continue;
				Collection novos = dwf.findByDynamicFinderAsVO(new FinderWrapper("Financeiro", "this.NUFIN = ?", renVO.asBigDecimal("NUFIN")));
				if (novos.isEmpty())
					continue;
				DynamicVO novoVO = (DynamicVO) novos.iterator().next();
				if (novoVO.getProperty("DHBAIXA") != null || novoVO.asInt("RECDESP") == 0 || novoVO.asBigDecimal("NURENEG") == null || nuReneg.compareTo(novoVO.asBigDecimal("NURENEG")) != 0)
					throw new MGEModelException("Não é possível desfazer a renegociação " + nuReneg + ": o título " + novoVO.asBigDecimal("NUFIN")
							+ " foi baixado ou renegociado.");
				dwf.removeEntity("Financeiro", new Object[] { novoVO.asBigDecimal("NUFIN") });
			}
			for (Object o : titulos) {
				DynamicVO renVO = (DynamicVO) o;
				if (!"O".equals(renVO.asString("TIPO")))
					continue;
				PersistentLocalEntity finPLE = dwf.findEntityByPrimaryKey("Financeiro", renVO.asBigDecimal("NUFIN"));
				DynamicVO finVO = (DynamicVO) finPLE.getValueObject();
				finVO.setProperty("RECDESP", renVO.asBigDecimal("RECDESP"));
				finVO.setProperty("NURENEG", null);
				finVO.setProperty("DTALTER", TimeUtils.getNow());
				finPLE.setValueObject(finVO);
			}
			dwf.removeByCriteria(finder);
		} finally {
			JapeSession.close(hnd);
		}
	}

	private BigDecimal usuario() {
		if (codigoUsuario != null)
			return codigoUsuario;
		AuthenticationInfo auth = AuthenticationInfo.getCurrentOrNull();
		return auth == null ? null : auth.getUserID();
	}

	private static void registrar(EntityFacade dwf, BigDecimal nuReneg, BigDecimal nuFin, String tipo, BigDecimal recDesp, BigDecimal vlrDesdob,
			BigDecimal vlrJuro, BigDecimal vlrMulta, BigDecimal usuario) throws Exception {
		DynamicVO renVO = dwf.getDefaultValueObjectInstance("Renegociacao");
		renVO.setProperty("NURENEG", nuReneg);
		renVO.setProperty("NUFIN", nuFin);
		renVO.setProperty("TIPO", tipo);
		renVO.setProperty("RECDESP", recDesp);
		renVO.setProperty("VLRDESDOB", vlrDesdob);
		renVO.setProperty("VLRJURO", vlrJuro);
		renVO.setProperty("VLRMULTA", vlrMulta);
		renVO.setProperty("CODUSU", usuario);
		renVO.setProperty("DHRENEG", TimeUtils.getNow());
		dwf.createEntity("Renegociacao", renVO);
	}
}
