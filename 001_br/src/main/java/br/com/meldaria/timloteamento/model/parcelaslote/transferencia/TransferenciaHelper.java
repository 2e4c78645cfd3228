/*
 * Carries out a lot-sale contract transfer. It first checks that the transfer is the latest one
 * registered. It then replaces the contract's buyers with the new ones listed on the transfer,
 * clones the contract's open receivable installments to the buyer chosen for the payment slip,
 * compensates the old installments, generates an accounting note, records a closed SAC entry and
 * marks the transfer as effective. compradorRespBol is set by transferirCompradores and read while
 * cloning installments, so efetivarTransf must call them in that order. The generated note is
 * parked in a thread-local and confirmed only later, on the same thread, by the static
 * confirmarNotaContabil.
 */
package br.com.meldaria.timloteamento.model.parcelaslote.transferencia;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.timimob.model.utils.EntityFacadeFactoryW;
import br.com.meldaria.timimob.model.utils.MGEParameters;
import br.com.meldaria.timimob.model.utils.jape.EntityFacadeW;
import br.com.meldaria.timimob.model.utils.jape.WrapperVO;
import br.com.meldaria.timimob.model.utils.metadata.MetaUtil;
import br.com.meldaria.timimob.model.utils.nativesql.NativeQuery;
import br.com.meldaria.timimob.model.utils.nativesql.Query;
import br.com.meldaria.timimob.model.utils.nativesql.ResultSetByIndex;
import br.com.meldaria.timimob.model.utils.nota.NotaFiscalContabilLoteamento;
import br.com.meldaria.timimob.model.utils.nota.NotaFiscalHelper;
import br.com.meldaria.timimob.model.utils.sac.SACHelper;
import br.com.meldaria.timloteamento.model.bo.DetalhaLoteamBO;
import br.com.meldaria.timloteamento.model.parcelaslote.CompensacaoParcelasHelper;
import br.com.meldaria.timloteamento.model.parcelaslote.bo.ResponsavelBoletoInfo;
import br.com.meldaria.timloteamento.model.parcelaslote.geradores.GeraNotaContabil;
import br.com.meldaria.timloteamento.model.parcelaslote.geradores.VendaLoteHelper;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.ExceptionNavigator;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TransferenciaHelper {

	private EntityFacade dwf;
	private DynamicVO transVO;
	/**
	 * Client code of the new buyer whose boleto flag is "S". It is used as CODPARC on every cloned
	 * installment. If several buyers are flagged, the last one iterated wins.
	 */
	private BigDecimal compradorRespBol;
	/**
	 * Captured once in init, so the cloned installments' DTNEG and DTENTSAI and the transfer's
	 * TLVDATAEFETIVACAO all carry the same instant.
	 */
	private Timestamp dhEfetivacao;
	/**
	 * Links gerarNotaContabil to the static confirmarNotaContabil. It is static so confirmation
	 * needs no helper instance, and per-thread so concurrent transfers never pick up each other's
	 * note.
	 */
	private static final ThreadLocal<GeraNotaContabil> geraNotaContabil = new ThreadLocal<GeraNotaContabil>();
	private EntityVO contratoVO;
	
	public TransferenciaHelper(DynamicVO transVO) {
		init();
		this.transVO = transVO;
	}
	
	/**
	 * The key order (transfer sequence, contract) matches the lookup done in efetivarTransf.
	 */
	public TransferenciaHelper(BigDecimal contrato, BigDecimal transf) throws Exception {
		init();
		this.transVO = (DynamicVO) dwf.findEntityByPrimaryKeyAsVO("TimTransferencia", new Object[]{transf, contrato});
	}

	private void init() {
		dwf = EntityFacadeFactoryW.newEntityFacade();
		dhEfetivacao = TimeUtils.getNow();
	}
	
	/**
	 * Deletes every TimCompradorLote row of the contract, then creates one row per
	 * TimNovoComprador of this transfer, copying client, address, attorney and boleto flag. It
	 * fails with TIM_E00565 when no new buyers are listed and with TIM_E00566 when none is flagged
	 * for the boleto. Both errors are raised after the removal, so undoing it is left to the
	 * enclosing transaction.
	 */
	private void transferirCompradores() throws Exception {
		
		// 1. Remover atuais.
		FinderWrapper finderRemoveAtuais = new FinderWrapper("TimCompradorLote", " LVCCONTRATO = ? ", new Object[]{transVO.asBigDecimal("TLVCONTRATO")});
		dwf.removeByCriteria(finderRemoveAtuais);
		
		// 2. Pegar e transferir os informados na transferência.
		
		FinderWrapper finderNovos = new FinderWrapper("TimNovoComprador", " TNPTRANSFERENCIA = ? AND TNPCONTRATO = ? ", new Object[]{ transVO.asBigDecimal("TLVSEQUENCIA") , transVO.asBigDecimal("TLVCONTRATO") });
		Collection<DynamicVO> compradorColl = dwf.findByDynamicFinderAsVO(finderNovos);
		
		if (compradorColl.size() == 0) {
			throw SKError.registry(TSLevel.ERROR, "TIM_E00565", new MGEModelException("Para efetivar a trasfer"+Character.toString(0xc3 )+Character.toString(0xaa)+"ncia "+Character.toString(0xc3 )+Character.toString(0xa9)+" necess"+Character.toString(0xc3 )+Character.toString(0xa1)+"rio informar os novos compradores."));
		}
		
		// Reset here so a value left by an earlier call on the same instance cannot pass the check
		// below.
		compradorRespBol = null;
		DynamicVO compradorAtualVO = null;
		
		for (DynamicVO compradorVO : compradorColl) {
			
			compradorAtualVO = (DynamicVO) dwf.getDefaultValueObjectInstance("TimCompradorLote");
			
			compradorAtualVO.setProperty("LVCCONTRATO", transVO.getProperty("TLVCONTRATO"));
			compradorAtualVO.setProperty("LVCCLIENTE", compradorVO.getProperty("TNPPESSOA"));
			compradorAtualVO.setProperty("LVCENDERECO", compradorVO.getProperty("TNPENDERECO"));
			compradorAtualVO.setProperty("LVCPROCURADOR", compradorVO.getProperty("TNPPROCURADOR"));
			compradorAtualVO.setProperty("LVCBOLETO", compradorVO.getProperty("TNPBOLETO"));
			
			dwf.createEntity("TimCompradorLote", (EntityVO) compradorAtualVO);
			
			// The check reads the flag copied onto the new row, so it sees the same "S" value that
			// was persisted.
			if ("S".equals(compradorAtualVO.getProperty("LVCBOLETO"))) {
				compradorRespBol = compradorAtualVO.asBigDecimal("LVCCLIENTE");
			}
			
		}
		
		if (compradorRespBol == null) {
			throw SKError.registry(TSLevel.ERROR, "TIM_E00566", new MGEModelException(Character.toString(0xc3 )+Character.toString(0x89)+" necess"+Character.toString(0xc3 )+Character.toString(0xa1)+"rio informar qual dos novos compradores ser"+Character.toString(0xc3 )+Character.toString(0xa1)+" respons"+Character.toString(0xc3 )+Character.toString(0xa1)+"vel pelo boleto"));
		}

	}
	
	/**
	 * Works in two passes. The first clones each original with its key, renegotiation links and
	 * DHTIPOPER cleared, the partner set to the boleto buyer and both dates set to dhEfetivacao.
	 * The second creates each clone as a new Financeiro and sets RECDESP to zero on its original,
	 * so the open-receivable finder no longer matches it. Detail rows are then copied to each new
	 * installment, which is recalculated.
	 */
	private void transferirParcelas(Collection<PersistentLocalEntity> parcelaOrigColl, BigDecimal topTrans) throws Exception {
		
		Timestamp dhNow = dhEfetivacao; 
		
		// Keyed by the original NUFIN, so each original can be reloaded to zero it and its detail
		// rows can be found again.
		Map<BigDecimal, DynamicVO> clonedMap = new HashMap<>();
		
		DynamicVO origFinVO = null;
		DynamicVO clonedFinVO = null;
		
		for (PersistentLocalEntity origFinPLE : parcelaOrigColl) {
			
			origFinVO = (DynamicVO) origFinPLE.getValueObject();
			clonedFinVO = origFinVO.buildClone();
			
			clonedFinVO.setProperty("NUFIN", null);
			clonedFinVO.setProperty("TIMRENEGLOTE", null);
			clonedFinVO.setProperty("TIMRENEGCANCLOTE", null);
			clonedFinVO.setProperty("CODPARC", compradorRespBol);
			clonedFinVO.setProperty("DHTIPOPER", null);
			clonedFinVO.setProperty("DTNEG", dhNow);
			clonedFinVO.setProperty("DTENTSAI", dhNow);

			// When the parameter is not configured, the clone keeps the original's operation type.
			if (topTrans != null)
				clonedFinVO.setProperty("CODTIPOPER", topTrans);  

			clonedMap.put(origFinVO.asBigDecimal("NUFIN") , clonedFinVO );

		}
		
		// This local facade shadows the field for the rest of the method.
		EntityFacadeW dwf = EntityFacadeW.newDWF();
		List<DynamicVO> novasParcelas = new ArrayList<>();
		
		for (Map.Entry<BigDecimal, DynamicVO> entry : clonedMap.entrySet()) {
			
			DynamicVO finVO = (DynamicVO) entry.getValue();
			
			finVO.setProperty("NUFIN", null);
			
			DynamicVO newFinVO = dwf.createEntity("Financeiro", finVO);
			novasParcelas.add(newFinVO);
			
			WrapperVO oldFinVO = dwf.findEntityByPrimaryKey("Financeiro", entry.getKey());
			oldFinVO.setProperty("RECDESP", BigDecimal.ZERO);
			oldFinVO.persist();
			
		}
		
		try {
			
			// Listener bypass stays on while detail rows are cloned. The finally block resets it
			// even on failure, so it does not leak into later work in the session.
			JapeSession.putProperty("br.com.meldaria.timloteamento.model.listeners.TimDetalhamentosLoteamentoListener.bypasslisteners", true);
			
			String entityDeta = "TimDetalhamentoLoteamento";
			FinderWrapper finderDeta = new FinderWrapper(entityDeta, " LDTPARCELA = ? ");
			
			BigDecimal nufin = null;
			int count = 0;
			// Percorre na mesma ordem em que as novas parcelas foram criadas
			for ( Map.Entry<BigDecimal, DynamicVO> entry : clonedMap.entrySet()) {
				
				// Both loops walk the same unmodified HashMap, so the i-th entry here matches the
				// i-th created installment. Example: if original 100 was created first as NUFIN
				// 500, count 0 yields 500 and the finder searches details of 100.
				nufin = novasParcelas.get(count).asBigDecimal("NUFIN"); 
				
				count++;
				
				finderDeta.setFinderArguments(new Object[] {entry.getKey()});
				
				for (DynamicVO detaVO : dwf.findByDynamicFinder(finderDeta)) {
					
					detaVO = detaVO.buildClone();
					detaVO.setProperty("LDTPARCELA", nufin);
					dwf.createEntity(entityDeta, detaVO);
					
				}
				
				// Runs after all of this installment's detail rows are copied, so the
				// recalculation sees the complete set.
				DetalhaLoteamBO.recalcularParcela(nufin, dwf.findEntityByPrimaryKey("Financeiro", nufin) );
			
			}
		
		}finally {
			JapeSession.putProperty("br.com.meldaria.timloteamento.model.listeners.TimDetalhamentosLoteamentoListener.bypasslisteners", false);
		}
	
	}
	
	private void transferirParcelas() throws Exception {	

		BigDecimal nuContrato = transVO.asBigDecimal("TLVCONTRATO");
		
		// Open receivables only: RECDESP 1, not settled, positive NUFIN, with one of the listed
		// origins.
		FinderWrapper finder = new FinderWrapper("Financeiro" , " TIMCONTRATOLTV = ? AND RECDESP = 1 AND TIMORIGEM IN ('AC','FI','PI','EN','PD','AR') AND DHBAIXA IS NULL AND NUFIN > 0 ", nuContrato );
		finder.setMaxResults(-1);
		
		Collection<PersistentLocalEntity> parcelaColl = dwf.findByDynamicFinder(finder);
		// Built from the originals before cloning, so compensation works on the old installments
		// rather than the new ones.
		Collection<WrapperVO> parcelaWrapperColl =  WrapperVO.toList(parcelaColl);
		
		BigDecimal topTrans = MGEParameters.asBigDecimal("mge.timlte", "br.com.meldaria.timloteamento.parametro.timtoptransvl");	
		
		transferirParcelas(parcelaColl, topTrans);
		
		CompensacaoParcelasHelper cp = new CompensacaoParcelasHelper();
		
		Boolean parametroLucroPresumido = MGEParameters.asBoolean("mge.timlte", "br.com.meldaria.timloteamento.parametro.timcomplucpre");
		// A null parameter counts as false and selects single-target compensation.
		if(parametroLucroPresumido != null && parametroLucroPresumido) {
			cp.compensarAbertasTransferenciaParaVarias(parcelaWrapperColl);
		}else
			cp.compensarAbertasTransferenciaParaUma(parcelaWrapperColl);
		
		// Runs after cloning and compensation, so the note's value sums the receivables still open
		// at that point.
		gerarNotaContabil(nuContrato);
		
	}
		
	
	/**
	 * Records a closed SAC occurrence on the contract. The SAC type comes from the lot transfer
	 * parameter, falling back to the general default, and each rejection names the parameter that
	 * was used. Only the fallback is rejected when null or -1 (TIM_E00567). Whichever code is
	 * chosen must exist in TimTipoSac with origin "VL", otherwise TIM_E00567 is raised with the
	 * origin's option label.
	 */
	private void lancarSAC() throws Exception {
		
		SACHelper.Params params = new SACHelper.Params();
		params.comunicacao = "P";
		params.semSucesso = "-";
		params.comoConcluiu = "C";
		params.comReclamacao = "-";
		params.seAguardar = "N";
		params.comSucesso = "S";
		params.origemChamada = "PI";
		params.tipoSac = "OC";
		params.origem = "VL";
		
		MGEParameters mgetimlte = new MGEParameters("mge.timlte");
		MGEParameters mgetim = new MGEParameters("mge.tim");
		
		String parametroKey = "br.com.meldaria.timloteamento.parametro.timtrftipsc";
		BigDecimal thicodigo = mgetimlte.asBigDecimal(parametroKey);
		if( thicodigo == null ) {
			parametroKey = "br.com.meldaria.timimob.parametro.timtipsacpadvl"; 
			thicodigo = mgetim.asBigDecimal(parametroKey);
			// -1 is treated the same as an unset parameter.
			if( thicodigo == null || BigDecimal.ONE.negate().compareTo(thicodigo) == 0 ) {
				String msg = "Para continuar, configure o par"+Character.toString(0xc3)+Character.toString(0xa2)+"metro \"%s\" com o tipo de SAC adequado para efetiva"+Character.toString(0xc3)+Character.toString(0xa7)+Character.toString(0xc3)+Character.toString(0xa3)+"o de transfer"+Character.toString(0xc3)+Character.toString(0xaa)+"ncia.";
				msg = String.format(msg, parametroKey);
				throw SKError.registry(TSLevel.ERROR, "TIM_E00567", new MGEModelException(msg));
			}
		}
		
		EntityFacadeW dwf = EntityFacadeW.newDWF();
		Collection<WrapperVO> tiposDeSacColl = dwf.findByFinder("TimTipoSac", "THICODIGO = ? AND THIORIGEM = ?", new Object[]{thicodigo, params.origem});
		if( tiposDeSacColl.isEmpty() ) {
			String msg = "O tipo de SAC %s configurado no par"+Character.toString(0xc3)+Character.toString(0xa2)+"metro \"%s\" n"+Character.toString(0xc3)+Character.toString(0xa3)+"o existe ou seu produto de SAC n"+Character.toString(0xc3)+Character.toString(0xa3)+"o "+Character.toString(0xc3)+Character.toString(0xa9)+" %s.";
			msg = String.format(msg, thicodigo, parametroKey, MetaUtil.optionLabel("TIMTHI", "THIORIGEM", params.origem));
			throw SKError.registry(TSLevel.ERROR, "TIM_E00567", new MGEModelException(msg));
		}
		params.tipo = thicodigo.toString();
		
		params.ocorrencia = "Lan"+Character.toString(0xc3)+Character.toString(0xa7)+"amento de SAC disparado pela efetiva"+Character.toString(0xc3)+Character.toString(0xa7)+Character.toString(0xc3)+Character.toString(0xa3)+"o da transfer"+Character.toString(0xc3)+Character.toString(0xaa)+"ncia entre parceiros n"+Character.toString(0xc2)+Character.toString(0xba)+"(" + transVO.asBigDecimal("TLVSEQUENCIA") + ") do contrato de venda de lote.";
		params.produtoPK = transVO.asBigDecimal("TLVCONTRATO").toString();
		
		SACHelper.gravarSACFechado(params);
		
	}

	/**
	 * Among the contract's transfers in stage CA or EF, the query keeps the latest TLVDATA and,
	 * for that stage and date, the highest sequence. Example: sequences 3 and 4 share the latest
	 * date in stage EF; the query returns 4, so effecting 3 fails with TIM_E00568 and reports 4.
	 */
	private void validarSeEhUltimaCadastrada() throws Exception {
		
		StringBuilder sql = new StringBuilder();
		
		sql.append(" SELECT TLVSEQUENCIA ");
		sql.append(" FROM TIMTLV T ");
		sql.append(" WHERE TLVCONTRATO = :CONTRATO ");
		sql.append(" AND TLVESTAGIO IN('CA','EF') ");
		sql.append(" AND TLVDATA = ( ");
		sql.append("     SELECT MAX(TLVDATA) ");
		sql.append("     FROM TIMTLV ");
		sql.append("     WHERE TLVCONTRATO = T.TLVCONTRATO ");
		sql.append("     AND TLVESTAGIO IN('CA','EF') ");
		sql.append(" ) AND TLVSEQUENCIA = ( ");
		sql.append("     SELECT MAX(TLVSEQUENCIA) ");
		sql.append("     FROM TIMTLV ");
		sql.append("     WHERE TLVCONTRATO = T.TLVCONTRATO ");
		sql.append("     AND TLVESTAGIO = T.TLVESTAGIO ");
		sql.append("     AND TLVDATA = T.TLVDATA ");
		sql.append(" ) ");
		
		Map<String, Object> paramsByName = new HashMap<>();
		paramsByName.put("CONTRATO", transVO.getProperty("TLVCONTRATO"));
		
		ResultSetByIndex rset = NativeQuery.execute(sql.toString(), paramsByName);
		
		if( transVO.asBigDecimal("TLVSEQUENCIA").compareTo( (BigDecimal) rset.getFirstValue(0) ) != 0 ) {
			String msg = "S"+Character.toString(0xc3)+Character.toString(0xb3)+" "+Character.toString(0xc3)+Character.toString(0xa9)+" permitido efetivar "+Character.toString(0xc3)+Character.toString(0xba)+"ltima transfer"+Character.toString(0xc3)+Character.toString(0xaa)+"ncia cadastrada no sistema. C"+Character.toString(0xc3)+Character.toString(0xb3)+"digo da "+Character.toString(0xc3)+Character.toString(0xba)+"ltima:(%s).";
			msg = String.format(msg, rset.getFirstValue(0));
			throw SKError.registry(TSLevel.ERROR, "TIM_E00568", new MGEModelException(msg));
		}
		
	}
	
	/**
	 * Effects the transfer. Validation runs first, so nothing is changed when the transfer is not
	 * the latest. After buyers, installments and SAC are done, the transfer is written with stage
	 * EF and the effective timestamp.
	 */
	public void efetivarTransf() throws Exception {
		
		validarSeEhUltimaCadastrada();
		
		try {
			
			// The flag is set only around the buyer swap and cleared in finally, even if the swap
			// throws.
			JapeSession.putProperty("br.com.sankkhya.timlte.contratovendalote.naopodealterarcompradores", true);
			
			transferirCompradores();
			
		}finally {
			JapeSession.putProperty("br.com.sankkhya.timlte.contratovendalote.naopodealterarcompradores", false);
		}
		
		transferirParcelas();
		
		lancarSAC();
		
		// Stage EF makes this transfer count in later validarSeEhUltimaCadastrada checks for the
		// contract.
		transVO.setProperty("TLVESTAGIO", "EF");
		transVO.setProperty("TLVDATAEFETIVACAO", dhEfetivacao);
		
		PersistentLocalEntity transfPLE = dwf.findEntityByPrimaryKey("TimTransferencia", new Object[] { transVO.asBigDecimal("TLVSEQUENCIA") , transVO.asBigDecimal("TLVCONTRATO")  });
		// Writes the updated value object back to the stored transfer entity.
		transfPLE.setValueObject((EntityVO) transVO);
		
	}

	private void gerarNotaContabil(BigDecimal codContrato) throws Exception{
		//gerar nota contabil
		geraNotaContabil.remove();
		contratoVO = dwf.findEntityByPrimaryKeyAsVO("TimContratoVendaLote", new Object[] { codContrato });
		BigDecimal notaModelo = MGEParameters.asBigDecimal("mge.timlte",
				"br.com.meldaria.timloteamento.parametro.timntmocont");
		
		BigDecimal codProd = MGEParameters.asBigDecimal("mge.timlte",
				"br.com.meldaria.timloteamento.parametro.timpromodcon");
		
		// A note is generated only when both the model note and the product parameters are set and
		// positive; otherwise the method does nothing more.
		if (notaModelo != null && codProd != null && notaModelo.compareTo(BigDecimal.ZERO) > 0 && codProd.compareTo(BigDecimal.ZERO) > 0){
			try {

				StringBuilder sqlvlrNota = new StringBuilder();
				sqlvlrNota.append(" SELECT SUM(VLRDESDOB) FROM TGFFIN ");
				sqlvlrNota.append(" WHERE TIMCONTRATOLTV = ? ");
				sqlvlrNota.append(" AND DHBAIXA IS NULL AND RECDESP = 1 ");
				
				BigDecimal vlrNota = Query.findBigDecimal(sqlvlrNota.toString(),
						new Object[] { codContrato });

				// Company, cost center, nature and project are taken from the contract's financing
				// model installment. The partner comes from the boleto info and the date from the
				// contract's sale date.
				DynamicVO finBaseVO = VendaLoteHelper.parcelaModeloFinanciamento((DynamicVO) contratoVO);

				ResponsavelBoletoInfo respBolHelper = new ResponsavelBoletoInfo((DynamicVO) contratoVO);

				BigDecimal codEmp = (BigDecimal) finBaseVO.getProperty("CODEMP");
				BigDecimal codCR = (BigDecimal) finBaseVO.getProperty("CODCENCUS");
				BigDecimal codNT = (BigDecimal) finBaseVO.getProperty("CODNAT");
				BigDecimal codPJ = (BigDecimal) finBaseVO.getProperty("CODPROJ");

				BigDecimal codParc = respBolHelper.getParceiroBoleto();
				BigDecimal codContratoVendaLote = ((DynamicVO) contratoVO).asBigDecimalOrZero("LTVCODIGO");
				
				Timestamp dhNota = ((DynamicVO) contratoVO).asTimestamp("LTVDATADAVENDA");
				
				String Observacao = "NOTA GERADA PELA ROTINA DE TRANSFERENCIA CONTABIL DO LOTEAMENTO";
				
				NotaFiscalContabilLoteamento NFCL = new NotaFiscalContabilLoteamento(); 
				GeraNotaContabil nota = new GeraNotaContabil();
				nota.nuNota = NFCL.gerarNotaPorModelo(notaModelo, codProd, codParc, codContratoVendaLote, vlrNota,
						dhNota, codEmp, codCR, codNT, codPJ, Observacao);
				nota.confirmar = true;
				// confirmar is set to true only after the note is generated, so
				// confirmarNotaContabil acts only on a note that was actually created.
				geraNotaContabil.set(nota);
				
			} catch (Exception exc) {
				exc.printStackTrace();
				// Any failure in generation is rethrown as TIM_E00569, with the cause's message
				// appended.
				throw SKError.registry(TSLevel.ERROR, "TIM_E00569", new MGEModelException("Erro ao gerar nota contabil, "+exc.getMessage()));
			}
		}
	}
	
	/**
	 * Must run on the thread that called gerarNotaContabil. The slot is read and cleared before
	 * confirming, so each generated note is confirmed at most once. A failure is rethrown as
	 * TIM_E01554 and keeps the cause's stack trace.
	 */
	public static void confirmarNotaContabil() throws Exception {
		GeraNotaContabil nota = geraNotaContabil.get();
		geraNotaContabil.remove();
		if( nota != null && nota.confirmar ) {
			try {
				NotaFiscalHelper.confirmarNota(nota.nuNota);
			}catch (Throwable e) {
				Exception exc = SKError.registry(TSLevel.ERROR, "TIM_E01554", new MGEModelException("As parcelas de transferencia foram geradas e a nota contabil lanada, mas houve erro ao confirmar a nota, causa:"+ExceptionNavigator.getLastNotEmptyMessage(e)));
				exc.setStackTrace(e.getStackTrace());
				throw exc;
			}
		}
	}
	
}
