/*
 * Reshapes the financial rows generated for the MFD invoice so they match the installments in
 * DadosGeracao one for one. It then writes each installment's due date and amount, plus the shared
 * accounting fields, onto its row. Extra rows are removed, and missing rows are created as clones
 * of the first row. Each row is persisted in iteration order.
 */
package br.com.meldaria.timloteamento.model.mfd;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.timimob.model.utils.jape.EntityFacadeW;
import br.com.meldaria.timimob.model.utils.jape.WrapperVO;
import br.com.meldaria.timimob.model.utils.nota.VisitorParcelas;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

public class VisitorParcelasMFD implements VisitorParcelas
{
	private EntityFacadeW dwf = EntityFacadeW.newDWF();

	private DadosGeracao dados;

	private String descricao;

	public VisitorParcelasMFD(DadosGeracao dados) throws Exception
	{
		// The description is read once from the TimMFD record and used as HISTORICO for every row.
		WrapperVO mfd = dwf.findEntityByPrimaryKey("TimMFD", dados.getNuMFD());
		descricao = mfd.asString("MFDDESCRICAO");
		this.dados = dados;
	}

	public void visitParcelas(Collection<WrapperVO> finVOColl) throws Exception
	{
		// With no generated rows there is nothing to clone or fill, so an empty collection is
		// rejected as TIM_E01654.
		if (finVOColl.size() == 0)
		{
			throw SKError.registry(TSLevel.ERROR, "TIM_E01654", new MGEModelException("TOP e Tipo de Negociação deve estar configurado para gerar parcela, ou dados informados são insuficientes para gerar parcelas, verifique o modelo financeiro informado."));
		}

		int finSize = finVOColl.size();
		int parcSize = dados.getParcelas().size();

		if (finSize != parcSize)
		{
			// Surplus rows are deleted in the collection's iteration order; for example, 5 rows
			// and 3 installments delete the first 2 rows.
			if (parcSize < finSize)
			{
				int finRm = finSize - parcSize;
				int count = 0;
				Collection<WrapperVO> finVORm = new ArrayList<WrapperVO>();
				for (WrapperVO finVO : finVOColl)
				{
					finVO.remove();
					finVORm.add(finVO);

					if ((++count) == finRm)
					{
						break;
					}
				}

				// Rows are taken out of the collection only after the loop, because removing them
				// during the for-each would throw ConcurrentModificationException on the standard
				// collections.
				for (WrapperVO finVO : finVORm)
				{
					finVOColl.remove(finVO);
				}
			}
			else
			{
				int finAdd = parcSize - finSize;
				// The first row, with NUFIN cleared, serves as the template, and each new entity
				// gets its own clone; for example, 2 rows and 4 installments add 2 new rows.
				DynamicVO finVOClone = finVOColl.iterator().next().buildClone();
				finVOClone.setProperty("NUFIN", null);
				for (int i = 0; i < finAdd; i++)
				{
					finVOColl.add(dwf.createEntity("Financeiro", finVOClone.buildClone()));
				}
			}
		}

		// After resizing, both sides have the same count, so the installment iterator advances in
		// step with the rows, pairing them in each collection's iteration order.
		Iterator<Map<String, Object>> parcIter = dados.getParcelas().iterator();
		Map<String, Object> parc = null;
		for (WrapperVO finVO : finVOColl)
		{
			parc = parcIter.next();
			finVO.setProperty("HISTORICO", descricao);

			finVO.setProperty("CODPROJ", dados.getCodProj());
			finVO.setProperty("CODCENCUS", dados.getCodCenCus());
			finVO.setProperty("CODBCO", dados.getCodBco());
			finVO.setProperty("CODCTABCOINT", dados.getCodCta());
			finVO.setProperty("CODEMP", dados.getCodEmpFin());
			finVO.setProperty("CODPARC", dados.getParceiro());
			finVO.setProperty("TIMORIGEM", "MF");

			finVO.setProperty("ORIGEM", "E");
			finVO.setProperty("DTVENCINIC", parc.get("DTVENC"));

			finVO.setProperty("DTVENC", parc.get("DTVENC"));
			finVO.setProperty("VLRDESDOB", BigDecimalUtil.getRounded((BigDecimal) parc.get("VLRDESDOB"),2));

			// Here only LT, AD and LO link a contract on the row; VI sets its contract only on the
			// invoice header, and other products leave the row unlinked.
			if ("LT".equals(dados.getProduto()))
			{
				finVO.setProperty("TIMCONTRATOLTV", dados.getVinculo());
			}
			else if ("AD".equals(dados.getProduto()))
			{
				finVO.setProperty("TIMCONTRATOADM", dados.getVinculo());
			}
			else if ("LO".equals(dados.getProduto()))
			{
				finVO.setProperty("TIMCONTRATOLOC", dados.getVinculo());
			}

			finVO.persist();
		}
	}

}
