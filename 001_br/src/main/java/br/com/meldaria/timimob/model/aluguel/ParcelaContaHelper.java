/*
 * Splits a record's CILVLORIGEM total into CILPARCELAS monthly installments and creates each one
 * as a TimContaControladaParcela entity. The constructor reads the record and computes the rounded
 * share. gerarParcelas then builds the installments in the parcelas list and adds any positive
 * rounding remainder to the last one. Only after that does it set due dates and the reference
 * period and create the entities, so the list carries state across the three steps.
 */
package br.com.meldaria.timimob.model.aluguel;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;

public class ParcelaContaHelper {

	private static final String CILCODIGO = "CILCODIGO";
	private static final String CILPARCELAS = "CILPARCELAS";
	private static final String CILVLORIGEM = "CILVLORIGEM";
	private static final String CILREGISTRO = "CILREGISTRO";
	private static final String CILDATAINICIO = "CILDATAINICIO";
	private static final String CILIMOVEL = "CILIMOVEL";
	private static final String CIPVENCIMENTO = "CIPVENCIMENTO";
	private static final String CIPREFINICIO = "CIPREFINICIO";
	private static final String CIPREFFINAL = "CIPREFFINAL";
	private static final String CIPVLORIGEM = "CIPVLORIGEM";
	private static final String CIPPARCELA = "CIPPARCELA";
	private static final String CIPREGISTRO = "CIPREGISTRO";
	private static final String CIPCODCIL = "CIPCODCIL";
	private static final String CIPIMOVEL = "CIPIMOVEL";

	private Long numParcelas;
	private BigDecimal total;
	private BigDecimal vlrIndividual;
	private String registro;
	private Collection<DynamicVO> parcelas = new ArrayList<>();
	private EntityVO entityVo;
	private DynamicVO vo;
	private EntityFacade entityFacade;

	public ParcelaContaHelper(EntityFacade facade, DynamicVO vo) {
		this.vo = vo;
		this.entityFacade = facade;
		this.entityVo = (EntityVO) vo;
		this.numParcelas = vo.asLong(CILPARCELAS);
		this.total = vo.asBigDecimal(CILVLORIGEM);
		// The share is rounded to two decimals, so a total of 100.00 over 3 installments gives
		// 33.33. CILPARCELAS must not be null, since it is unboxed here.
		this.vlrIndividual = BigDecimalUtil.getRounded(BigDecimalUtil.divide(total, new BigDecimal(numParcelas), 64),2);
		this.registro = vo.asString(CILREGISTRO);
	}

	public void gerarParcelas() throws Exception {
		distribuirValores();
		aplicaDiferenca();
		incluirParc();
	}

	private void distribuirValores() throws Exception {
		DynamicVO dvo = null;
		for (int i = 0; i < numParcelas; i++) {
			dvo = (DynamicVO) entityFacade.getDefaultValueObjectInstance("TimContaControladaParcela");
			dvo.setProperty(CIPPARCELA, new BigDecimal(i + 1)); // NUM PARCELA
			dvo.setProperty(CIPCODCIL, vo.asBigDecimal(CILCODIGO));
			dvo.setProperty(CIPREGISTRO, vo.asString(CILREGISTRO));
			dvo.setProperty(CIPIMOVEL, vo.asBigDecimal(CILIMOVEL));
			dvo.setProperty(CIPVLORIGEM, vlrIndividual);
			parcelas.add(dvo);
		}
	}

	// Soma à última parcela a sobra positiva do arredondamento
	private void aplicaDiferenca() {
		// Example: 3 × 33.33 is 99.99, leaving a remainder of 0.01, so the last installment
		// becomes 33.34. When rounding pushed the share up, the remainder is negative and no
		// installment changes.
		BigDecimal soma = vlrIndividual.multiply(new BigDecimal(numParcelas));
		soma = total.subtract(soma);
		if (soma.compareTo(BigDecimal.ZERO) > 0) {
			// The cast holds because parcelas is created as an ArrayList, whose last element is
			// the highest-numbered installment.
			DynamicVO dvo = ((List<DynamicVO>) parcelas).get(parcelas.size() - 1);
			soma = dvo.asBigDecimal(CIPVLORIGEM).add(soma);
			dvo.setProperty(CIPVLORIGEM, soma.setScale(2, RoundingMode.UP));
		}
	}

	private void incluirParc() throws Exception {
		// Every installment gets the same reference period, from CILDATAINICIO to numParcelas
		// months later. Due dates start one month after the start: 10 Jan with 3 installments
		// gives 10 Feb, 10 Mar and 10 Apr, and a period ending 10 Apr.
		Timestamp primeiroVenc = vo.asTimestamp(CILDATAINICIO);
		Date data = new Date(primeiroVenc.getTime());
		Calendar cal = Calendar.getInstance();
		cal.setTime(data);

		Timestamp dataInicioRef = new Timestamp(cal.getTimeInMillis());
		// The calendar is cloned so that fimRef moves its own copy and cal keeps the start date.
		Timestamp dataFimRef = new Timestamp(this.fimRef((Calendar) cal.clone()).getTimeInMillis());

		Calendar vencimento = (Calendar) cal.clone();

		vencimento.add(Calendar.MONTH, 1);

		for (DynamicVO parVo : parcelas) {
			parVo.setProperty(CIPVENCIMENTO, new Timestamp(vencimento.getTimeInMillis()));
			parVo.setProperty(CIPREFINICIO, dataInicioRef);
			parVo.setProperty(CIPREFFINAL, dataFimRef);
			entityFacade.createEntity("TimContaControladaParcela", (EntityVO) parVo);
			vencimento.add(Calendar.MONTH, 1);
			
		}
	}

	private Calendar fimRef(Calendar fim) {
		fim.add(Calendar.MONTH, numParcelas.intValue());
		return fim;
	}

}
