/*
 * Business rules for one lot transfer record, held in the vo given to the constructor. podeAlterar
 * guards stage changes by comparing old and new TLVESTAGIO values. importarCompradores copies the
 * contract's current buyers into former-buyer rows, and calcVlrTxTrans computes the transfer fee
 * from the contract; both use the vo's TLVCONTRATO. All entity reads and writes go through one
 * facade per instance.
 */
package br.com.meldaria.timloteamento.model.parcelaslote.transferencia;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.timimob.model.utils.EntityFacadeFactoryW;
import br.com.meldaria.timimob.model.utils.IndiceQtdMesProvider;
import br.com.meldaria.timimob.model.utils.ModifingFieldsTrigger;
import br.com.meldaria.timimob.model.utils.data.TimTimeUtils;
import br.com.meldaria.timimob.model.utils.indice.IIndiceProvider;
import br.com.meldaria.timloteamento.model.parcelaslote.transferencia.bo.CalculadorVlrTxTransf;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Collection;

public class TransferenciaBO {

	private EntityFacade dwf = EntityFacadeFactoryW.newEntityFacade();
	private DynamicVO vo;

	public TransferenciaBO(DynamicVO vo) {
		this.vo = vo;
	}

	public void podeAlterar(ModifingFieldsTrigger modFields) throws Exception {

		// Throws only when the new stage is EF or CN and the old stage is anything but CA. For
		// example, old null and new EF throws, old CA and new EF passes, and any other new value
		// never throws.
		if (("CA".equals(modFields.getOldValue("TLVESTAGIO")) == false)
				&& (("EF".equals(modFields.getNewValue("TLVESTAGIO")) == true)
				|| ("CN".equals(modFields.getNewValue("TLVESTAGIO")) == true))) {

			throw SKError.registry(TSLevel.ERROR, "TIM_E01579",
					new MGEModelException("Não é permitido alterar uma transferência efetivada ou cancelada."));

		}

	}

	public void importarCompradores() throws Exception {

		// Each TimCompradorLote row of this transfer's contract becomes one TimAntigoComprador
		// row; a contract with no buyers creates nothing.
		FinderWrapper finder = new FinderWrapper("TimCompradorLote", " LVCCONTRATO = ? ",
				new Object[] { vo.asBigDecimal("TLVCONTRATO") });

		Collection<DynamicVO> compradorColl = dwf.findByDynamicFinderAsVO(finder);

		DynamicVO compradorAtualVO = null;
		for (DynamicVO compradorVO : compradorColl) {

			// A fresh default instance for every buyer, so each createEntity call receives its own
			// VO.
			compradorAtualVO = (DynamicVO) dwf.getDefaultValueObjectInstance("TimAntigoComprador");

			// Ties the copy to this transfer by its TLVSEQUENCIA, then carries over the buyer's
			// client, address and attorney.
			compradorAtualVO.setProperty("TVPTRANSFERENCIA", vo.asBigDecimal("TLVSEQUENCIA"));
			compradorAtualVO.setProperty("TVPCONTRATO", vo.asBigDecimal("TLVCONTRATO"));
			compradorAtualVO.setProperty("TVPPESSOA", compradorVO.asBigDecimal("LVCCLIENTE"));
			compradorAtualVO.setProperty("TVPENDERECO", compradorVO.asBigDecimal("LVCENDERECO"));
			compradorAtualVO.setProperty("TVPPROCURADOR", compradorVO.asBigDecimal("LVCPROCURADOR"));

			dwf.createEntity("TimAntigoComprador", (EntityVO) compradorAtualVO);

		}

	}

	/**
	 * The fee comes from the contract's closing value, correction index and sale date, with the
	 * index provider taking the current date as its reference.
	 */
	public BigDecimal calcVlrTxTrans() throws Exception {
		DynamicVO contratoVO = (DynamicVO) dwf.findEntityByPrimaryKeyAsVO("TimContratoVendaLote",
				vo.asBigDecimal("TLVCONTRATO"));
		BigDecimal vlrFechamento = contratoVO.asBigDecimal("LTVVALORFECHAMENTO");
		BigDecimal indice = contratoVO.asBigDecimal("LTVINDICECORRECAO");
		Timestamp dtVenda = contratoVO.asTimestamp("LTVDATADAVENDA");

		IIndiceProvider indProv = new IndiceQtdMesProvider(indice, TimTimeUtils.getNowDate());

		CalculadorVlrTxTransf calculador = new CalculadorVlrTxTransf(indProv, vlrFechamento, dtVenda);
		// The fee is read only after calcular has run on the calculator.
		calculador.calcular();
		return calculador.getVlrTxTransf();

	}
}
