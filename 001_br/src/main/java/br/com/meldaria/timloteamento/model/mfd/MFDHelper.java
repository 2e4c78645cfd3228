/*
 * Generates and removes the invoice tied to a TimMFD record. The constructor reads the record into
 * the shared DadosGeracao and checks that the product's link field is filled. gerarMFD then builds
 * the invoice from its model inside one transaction, where NotaMFDStrategy fills the header and
 * item and VisitorParcelasMFD rewrites the installments, and the invoice number is written back on
 * the record. Afterwards it confirms the invoice when the model asks for that. removerMFD undoes
 * this, but refuses when any installment is settled or has a bank number.
 */
package br.com.meldaria.timloteamento.model.mfd;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.comercial.centrais.CACHelper;
import br.com.meldaria.timimob.model.utils.EntityFacadeFactoryW;
import br.com.meldaria.timimob.model.utils.jape.EntityFacadeW;
import br.com.meldaria.timimob.model.utils.jape.WrapperVO;
import br.com.meldaria.timimob.model.utils.metadata.EntityMetadata;
import br.com.meldaria.timimob.model.utils.nativesql.Query;
import br.com.meldaria.timimob.model.utils.nativesql.ResultSetVisitor;
import br.com.meldaria.timimob.model.utils.nota.AlteraParcelasHelper2;
import br.com.meldaria.timimob.model.utils.nota.NotaFiscalHelper;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Map;

public class MFDHelper
{

	/**
	 * The facade and the top-level session handle are captured when the helper is constructed, so
	 * the transaction later runs on the handle of the session that created it.
	 */
	private EntityFacade dwf = EntityFacadeFactoryW.newEntityFacade();
	private DadosGeracao dados;
	private JapeSession.SessionHandle hnd = JapeSession.getCurrentSession().getTopMostHandle();

	/**
	 * Set inside the gerarNota transaction and read by gerarMFD afterwards; it is null until
	 * gerarNota has run.
	 */
	private BigDecimal nuNota;

	public MFDHelper(DadosGeracao dadosGeracao) throws Exception
	{
		this.dados = dadosGeracao;

		// Runs at construction, so dados is filled and checked before NotaMFDStrategy or
		// VisitorParcelasMFD read it.
		this.inicializar();
	}

	private void inicializar() throws Exception
	{
		WrapperVO mfdVO = new WrapperVO(dwf.findEntityByPrimaryKey("TimMFD", dados.getNuMFD()));
		dados.setProduto(mfdVO.asString("MFDPRODUTO"));
		dados.setModeloNota(mfdVO.asBigDecimal("MFDMODNOTA"));
		dados.setParceiro(mfdVO.asBigDecimal("MFDPARCEIRO"));
		dados.setValor(mfdVO.asBigDecimal("MFDVLRNOTA"));

		// The product code picks which TimMFD column holds the linked contract or correspondent;
		// for example, product "LO" reads MFDCONTRATOLOC into the link.
		String fieldVinc = null;
		if ("AD".equals(dados.getProduto()))
		{
			fieldVinc = "MFDCONTRATOADM";
		}
		else if ("LO".equals(dados.getProduto()))
		{
			fieldVinc = "MFDCONTRATOLOC";
		}
		else if ("LT".equals(dados.getProduto()))
		{
			fieldVinc = "MFDCONTRATOLTV";
		}
		else if ("VI".equals(dados.getProduto()))
		{
			fieldVinc = "MFDCONTRATOCLA";
		}
		else if ("CB".equals(dados.getProduto()))
		{
			fieldVinc = "MFDCORRESPBANC";
		}

		dados.setVinculo(mfdVO.asBigDecimal(fieldVinc));

		// A missing link aborts construction with error TIM_E00983, naming the field by its
		// metadata label.
		if (dados.getVinculo() == null)
		{
			EntityMetadata meta = new EntityMetadata("TimMFD");
			throw SKError.registry(TSLevel.ERROR, "TIM_E00983", new MGEModelException("É obrigatório informar o campo \"" + meta.getFieldLabel(fieldVinc) + "\"."));
		}

		// Called last, so it runs with product, model, partner, value and link already set.
		dados.inicializar();
	}

	private void gerarNota() throws Exception
	{
		// Invoice creation, the installment rewrite and storing MFDNUNOTA run together in one
		// transaction block.
		this.hnd.execWithTX(new JapeSession.TXBlock()
		{
			public void doWithTx() throws Exception
			{
				NotaMFDStrategy strategy = new NotaMFDStrategy(dados);
				NotaFiscalHelper notaHelper = new NotaFiscalHelper();
				nuNota = notaHelper.gerarNotaPorModelo(strategy);
				AlteraParcelasHelper2 alteraParcelas = new AlteraParcelasHelper2(nuNota);
				VisitorParcelasMFD visitor = new VisitorParcelasMFD(dados);
				alteraParcelas.alterar(visitor);
				// The record is fetched again inside the transaction to write the new invoice
				// number onto it.
				WrapperVO mfdVO = new WrapperVO(dwf.findEntityByPrimaryKey("TimMFD", dados.getNuMFD()));
				mfdVO.setProperty("MFDNUNOTA", nuNota);
				mfdVO.persist();
			}
		});
	}

	public BigDecimal gerarMFD() throws Exception
	{
		// Confirmation runs after the generation transaction has finished, so a failed
		// confirmation leaves the invoice generated and linked, as the error message says.
		this.gerarNota();
		try
		{
			WrapperVO modNotaVO = new WrapperVO(dwf.findEntityByPrimaryKey("TimModeloNota", dados.getModeloNota()));
			if (modNotaVO.asBoolean("CNFCONFIRMARNOTA"))
			{
				// Runs only when the model's CNFCONFIRMARNOTA flag is true.
				NotaFiscalHelper.confirmarNota(nuNota);
			}
		}
		catch (Exception exc)
		{
			exc.printStackTrace();
			// Any error from loading the model or confirming is registered as TIM_E00984, carrying
			// the invoice number and the cause's message.
			throw SKError.registry(  TSLevel.ERROR,"TIM_E00984", new MGEModelException("Não foi possível confirmar a nota nº(" + nuNota + ") motivo: \"" + exc.getMessage() + "\", mesmo assim a nota foi gerada!."));
		}
		return nuNota;
	}

	/**
	 * Detaches and deletes the invoice of the given MFD, using its own facade and not a helper
	 * instance.
	 */
	public static void removerMFD(final BigDecimal mfd) throws Exception
	{
		final EntityFacadeW dwf = EntityFacadeW.newDWF();
		WrapperVO mfdVO = dwf.findEntityByPrimaryKey("TimMFD", mfd);
		BigDecimal nuNota = mfdVO.asBigDecimal("MFDNUNOTA");

		// Valida se a nota tem parcelas baixadas ou impressas
		ResultSetVisitor rset = new ResultSetVisitor();
		// Matches receivable rows (RECDESP = 1) of the invoice that have a nonblank NOSSONUM or a
		// DHBAIXA; any match blocks removal.
		Query query = new Query(dwf.getDWF(), " SELECT NUFIN,DHBAIXA,NOSSONUM " + " FROM TGFFIN " + " WHERE RECDESP = 1 " + " AND NUNOTA =  ? " + " AND (LENGTH(TIMTRIM(NOSSONUM)) > 0 OR DHBAIXA IS NOT NULL) ", nuNota, rset);
		query.execute();
		Collection<Map<String, Object>> parcelas = rset.getRows();
		if (parcelas.size() > 0)
		{
			// The matching rows travel in the exception, so the caller can show which installments
			// block removal.
			throw SKError.registry(  TSLevel.ERROR,"TIM_E00985",new MFDRemoverException("Não é possível remover MFD com parcelas baixadas ou impressas.", parcelas));
		}

		// The link is cleared before the invoice is deleted; nuNota was read beforehand for the
		// deletion.
		mfdVO.setProperty("MFDNUNOTA", null);
		// The previous bypass flag is saved and restored in finally, so this persist runs with the
		// flag set to true and the caller's setting survives even if persist throws.
		boolean cancelando = JapeSession.getPropertyAsBoolean("br.com.meldaria.timloteamento.model.mfd.mfdbo.cancelando_bypass", false);
		try
		{
			JapeSession.putProperty("br.com.meldaria.timloteamento.model.mfd.mfdbo.cancelando_bypass", true);
			mfdVO.persist();
		}
		finally
		{
			JapeSession.putProperty("br.com.meldaria.timloteamento.model.mfd.mfdbo.cancelando_bypass", cancelando);
		}
		CACHelper cacHelper = new CACHelper();
		cacHelper.excluirNota(nuNota);
	}

}
