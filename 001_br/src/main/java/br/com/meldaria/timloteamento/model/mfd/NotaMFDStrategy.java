/*
 * Supplies the invoice generator with the model number, the header values and a single item for an
 * MFD. These are taken from the shared DadosGeracao and from the TimModeloNota record loaded once
 * at construction. The header is dated today at midnight, marked with status P and origin MF, and
 * its negotiation type depends on the installment count. The item carries the value, rounded, as
 * its unit price, total and cost.
 */
package br.com.meldaria.timloteamento.model.mfd;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.timimob.model.utils.EntityFacadeFactoryW;
import br.com.meldaria.timimob.model.utils.nota.GeraNotaStrategy;
import br.com.meldaria.timimob.model.utils.nota.TipoNegociacaoInfo;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

class NotaMFDStrategy implements GeraNotaStrategy
{
	private EntityFacade dwf = EntityFacadeFactoryW.newEntityFacade();

	private DadosGeracao dados;

	private DynamicVO timModeloNotaVO;
	
	private Timestamp currDate;
	
	public NotaMFDStrategy(DadosGeracao dadosGeracao) throws Exception
	{
		this.dados = dadosGeracao;
		// The time is cleared once here, so every date field of the header gets the same midnight
		// timestamp.
		currDate = TimeUtils.clearTime(TimeUtils.getNow());
		timModeloNotaVO = (DynamicVO) dwf.findEntityByPrimaryKeyAsVO("TimModeloNota", dados.getModeloNota());
	}

	/**
	 * Busca o tipo de negociação com base na quantidade de parcelas
	 */
	private BigDecimal buscarCodTipVenda() throws Exception
	{		
		// For example, three installments in dados build a TipoNegociacaoInfo from 3, and its code
		// becomes CODTIPVENDA.
		TipoNegociacaoInfo tipNegInfo = new TipoNegociacaoInfo(BigDecimal.valueOf(dados.getParcelas().size()));
		return tipNegInfo.getCodTipoNegociacao();
	}
	
	public BigDecimal getModeloNota() throws Exception
	{
		return dados.getModeloNota();
	}

	public void visitModeloNota(DynamicVO modeloNotaVO) throws Exception
	{
		// The movement type is copied from the operation type linked to the model.
		DynamicVO TOPNotaNodeloVO = modeloNotaVO.asDymamicVO("TipoOperacao");
		
		modeloNotaVO.setProperty("TIPMOV", TOPNotaNodeloVO.asString("TIPMOV"));
		modeloNotaVO.setProperty("DTMOV", currDate);
		modeloNotaVO.setProperty("DTNEG", currDate);
		modeloNotaVO.setProperty("DTFATUR", currDate);
		modeloNotaVO.setProperty("DTENTSAI", currDate);
		modeloNotaVO.setProperty("STATUSNOTA", "P");
		modeloNotaVO.setProperty("CODTIPVENDA", buscarCodTipVenda());
		modeloNotaVO.setProperty("CODCENCUS", dados.getCodCenCus());
		modeloNotaVO.setProperty("CODPROJ", dados.getCodProj());
		modeloNotaVO.setProperty("CODEMP", dados.getCodEmpNota());
		modeloNotaVO.setProperty("CODPARC", dados.getParceiro());
		modeloNotaVO.setProperty("SERIENOTA", dados.getSerieEmpNota());
		// The value is rounded to two decimal places, the same rounding used on the item, so
		// header and item values match.
		modeloNotaVO.setProperty("VLRNOTA", BigDecimalUtil.getRounded(dados.getValor(),2));
		modeloNotaVO.setProperty("TIMORIGEM", "MF");
	
		// Only LT and VI products link a contract on the header; other products set no contract
		// field here.
		if ("LT".equals(dados.getProduto()))
		{
			modeloNotaVO.setProperty("TIMCONTRATOLTV", dados.getVinculo());
		}
		else if ("VI".equals(dados.getProduto()))
		{
			modeloNotaVO.setProperty("TIMCONTRATOVENDA", dados.getVinculo());
		}
	}

	
	public Collection<DynamicVO> getItensNota() throws Exception
	{
		EntityDAO dao = dwf.getDAOInstance("ItemNota");
		// Starts from the DAO's default item, so fields not set here keep their default values.
		DynamicVO item = (DynamicVO) dao.getDefaultValueObjectInstance();

		item.setProperty("VLRUNIT", BigDecimalUtil.getRounded(dados.getValor(),2));
		item.setProperty("VLRTOT", BigDecimalUtil.getRounded(dados.getValor(),2));
		item.setProperty("VLRCUS", BigDecimalUtil.getRounded(dados.getValor(),2));
		
		item.setProperty("CODPROD", timModeloNotaVO.asBigDecimal("CNFCODPROD"));
		item.setProperty("CODCFO", timModeloNotaVO.asBigDecimal("CNFCODCFO"));
		item.setProperty("CONTROLE", "-");
		// Quantity one, with unit and total both equal to the value, keeps the item total equal to
		// the header value.
		item.setProperty("QTDNEG", BigDecimal.ONE);
		BigDecimal codProd = timModeloNotaVO.asBigDecimal("CNFCODPROD");
		// A null or zero product code skips the product lookup, and CODVOL keeps its default.
		if (codProd != null && BigDecimal.ZERO.compareTo(codProd) != 0)
		{
			DynamicVO produto = (DynamicVO) dwf.findEntityByPrimaryKeyAsVO("Produto", codProd);
			String codVol = produto.asString("CODVOL");
			item.setProperty("CODVOL", codVol);
		}

		List<DynamicVO> itens = new ArrayList<DynamicVO>();
		itens.add(item);
		return itens;
	}

}
