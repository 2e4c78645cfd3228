/*
 * Applies one batch of changes to the rent installments of a contract, from a starting installment
 * onward: new rent value, new due day, new fee and the bill payer. The constructor stores the
 * inputs and reads the system parameters. alterar() then runs each change whose input was given.
 * Every change re-runs buscarParcelasAluguel(), so each one reads the rows as the previous changes
 * left them. Each change appends a line to msgSAC, and alterar() may turn that text into a single
 * SAC record through SACRapidoHelper. The methods return user messages and stop the batch by
 * throwing SKError-registered MGEModelExceptions.
 */
package br.com.meldaria.timimob.model.aluguel;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.timimob.dwfdata.listeners.TimNegociacaoListener;
import br.com.meldaria.timimob.model.utils.EntityFacadeFactoryW;
import br.com.meldaria.timimob.model.utils.MGEParameters;
import br.com.meldaria.timimob.model.utils.MessageBuilder;
import br.com.meldaria.timimob.model.utils.NumberUtil;
import br.com.meldaria.timimob.model.utils.data.TimTimeUtils;
import br.com.meldaria.timimob.model.utils.jape.EntityFacadeW;
import br.com.meldaria.timimob.model.utils.jape.WrapperVO;
import br.com.meldaria.timimob.model.utils.nativesql.Query;
import br.com.meldaria.timimob.model.utils.nativesql.SqlUtil;
import br.com.meldaria.timimob.model.utils.sac.SACRapidoHelper;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Alteração de informações diversas de um conjunto de parcelas de alugueis. */
public class AlterarVariosAlugueis {

  /**
   * Wrapper facade used for all reads and writes of Financeiro, TimNegociacao, TimLocacao,
   * TimDetalhamento and reajuste rows.
   */
  private EntityFacadeW dwf;
  /**
   * Raw facade, used only to look up the contract's responsible tenant in
   * atualizaInqRespFinanceiro.
   */
  private EntityFacade dwfFacade = EntityFacadeFactoryW.newEntityFacade();
  private BigDecimal loccodigo;
  private BigDecimal lcrcontador;
  /**
   * History code that marks the base rent detail of an installment; it is both a finder argument
   * and a query parameter.
   */
  private BigDecimal paramHistDetlAluguel;
  /**
   * History code of the rent-adjustment details. These are deleted when the rent value changes.
   */
  private BigDecimal paramHistDetlAluguelReajuste;

  private BigDecimal vlrAluguel;
  private BigDecimal diaVencIni;
  private BigDecimal vlrTarifa;
  private BigDecimal parcelaIni;
  private Boolean atualizarInqResp;

  /**
   * Read once in the constructor; when false, alterar() never calls lancarSAC() even if msgSAC has
   * text.
   */
  private Boolean altContratoGeraSAC;
  /**
   * Collects one line per change that was applied. alterar() prefixes a header and uses the text
   * as the SAC occurrence.
   */
  private StringBuilder msgSAC;
  private String newLine;

  public AlterarVariosAlugueis(
      BigDecimal loccodigo,
      BigDecimal lcrcontador,
      BigDecimal timParcelaIni,
      BigDecimal vlrAluguel,
      BigDecimal diaVencInic,
      BigDecimal vlrTarifa,
      boolean atualizarInqResp)
      throws Exception {

    this.dwf = EntityFacadeW.newDWF();
    this.loccodigo = loccodigo;
    this.lcrcontador = lcrcontador;
    this.parcelaIni = timParcelaIni;
    this.vlrAluguel = vlrAluguel;
    this.diaVencIni = diaVencInic;
    this.vlrTarifa = vlrTarifa;
    this.atualizarInqResp = atualizarInqResp;

    // A null starting installment becomes zero here, so later intValue() and compareTo calls on
    // parcelaIni do not meet null.
    this.parcelaIni = BigDecimalUtil.getValueOrZero(parcelaIni);
    this.paramHistDetlAluguel =
        MGEParameters.requiredAsBigDecimal(
            "mge.tim", "br.com.meldaria.timimob.parametro.timhistdetlalug");
    this.paramHistDetlAluguelReajuste =
        MGEParameters.requiredAsBigDecimal(
            "mge.tim", "br.com.meldaria.timimob.parametro.timdtlmreal");

    this.altContratoGeraSAC =
        MGEParameters.requiredAsBoolean(
            "mge.tim", "br.com.meldaria.timimob.parametro.timlanscrj");

    this.msgSAC = new StringBuilder();
    this.newLine = "\r\n";
  }

  /**
   * Changes run in a fixed order: value, due day, fee, then payer. Each one appends its own
   * sentence to the result, and a null input or a false flag skips that change.
   */
  public String alterar() throws Exception {
    StringBuilder mensagemSB = new StringBuilder();

    if (vlrAluguel != null) mensagemSB.append(alterarValorAluguel());

    if (diaVencIni != null) mensagemSB.append(alterarDiaVencAluguel());

    if (vlrTarifa != null) mensagemSB.append(alteraTarifaAluguel());

    if (atualizarInqResp) mensagemSB.append(atualizaInqRespAluguel());

    // The header goes in only after all changes have run, so it lands in front of every collected
    // line. Example: starting installment 5 gives "Alterações efetuadas a partir da parcela 5:"
    // followed by two line breaks.
    if (altContratoGeraSAC && msgSAC.length() > 0) {
      msgSAC.insert(
          0, "Alterações efetuadas a partir da parcela " + parcelaIni + ":" + newLine + newLine);
      lancarSAC();
    }

    if (mensagemSB.length() > 0) {
      return mensagemSB.toString();

    } else return "Nenhuma alteração realizada com estes parâmetros.";
  }

  /**
   * Creates the SAC record from the model coded by a required parameter, with the contract code,
   * origin "CL" and the collected text as the occurrence.
   */
  private void lancarSAC() throws Exception {
    BigDecimal sacModCOD =
        MGEParameters.requiredAsBigDecimal(
            "mge.tim", "br.com.meldaria.timimob.parametro.timcmodaltr");

    Map<String, Object> props = new HashMap<String, Object>();
    props.put("SACLOCACAO", loccodigo);
    props.put("SACORIGEM", "CL");
    props.put("SACOCORRENCIA", msgSAC.toString());
    SACRapidoHelper.lancarSACModelo(sacModCOD, props);
  }

  /**
   * Clears the stored barcode and digitable line of an installment. Each path that changes its
   * amount, due date or fee calls this before persisting.
   */
  private void limparCodigoBarraLinhaDigitavel(DynamicVO finVO) throws Exception {

    finVO.setProperty("CODIGOBARRA", null);
    finVO.setProperty("LINHADIGITAVEL", null);
  }

  /**
   * Sets the base rent detail of every selected installment to the new value, rounded to 2 places.
   * When at least one installment changed, it also updates the negotiation's current rent and
   * blocks pending adjustments if any adjustment details were deleted.
   */
  public String alterarValorAluguel() throws Exception {
    List<Map<String, Object>> parcelasColl = buscarParcelasAluguel();

    int count = 0;
    int countReajuste = 0;
    BigDecimal novoVlrAluguel = BigDecimalUtil.getRounded(vlrAluguel, 2);
    BigDecimal nuFin;

    for (Map<String, Object> parcela : parcelasColl) {
      nuFin = (BigDecimal) parcela.get("NUFIN");

      // Excluir os detalhamentos de reajustes, pois o valor do aluguel foi alterado.
      countReajuste += excluirDetalhamentosReajuste(nuFin);

      // Adjustment details were removed just above and their count was kept. Only the first base
      // rent detail, ordered by DTLCODIGO, gets the new value.
      Collection<WrapperVO> detalhamentosColl = buscarDetalhamentosAluguel(nuFin);

      // Expects at least one base rent detail per installment; on an empty collection next()
      // throws NoSuchElementException.
      WrapperVO detalhamentoVO = detalhamentosColl.iterator().next();
      detalhamentoVO.setProperty("DTLVALOR", novoVlrAluguel);
      detalhamentoVO.persist();

      // The financial row is reloaded only to clear its barcode fields after the amount change.
      WrapperVO financeiroVO = dwf.findByPK("Financeiro", nuFin);
      limparCodigoBarraLinhaDigitavel(financeiroVO);
      financeiroVO.persist();

      count++;
    }

    if (count > 0)

    {
      /** Alterando o valor na Negociação */
      WrapperVO negociacaoVO =
          dwf.findByPK("TimNegociacao", new Object[] {loccodigo, lcrcontador});
      // The old current rent is read and rounded before it is overwritten, for the SAC line.
      // Example: 1500.5 is shown as R$1500.50.
      BigDecimal antigoVlrAluguel =
          BigDecimalUtil.getRounded(
              negociacaoVO.asBigDecimalOrZero("LCRVALORALUGUELATUAL"),
              2);
      negociacaoVO.set("LCRVALORALUGUELATUAL", novoVlrAluguel);
      negociacaoVO.persist();
      msgSAC.append(
          "Valor de aluguel (de R$"
              + antigoVlrAluguel
              + " para R$"
              + novoVlrAluguel
              + ");"
              + newLine);

      // Bloquear os reajustes pendentes.
      if (countReajuste > 0) {

        // Every adjustment of this contract in stage 'RE' gets RLCBLOQUEADO = 'S'. This runs only
        // when at least one adjustment detail was deleted in the loop.
        Collection<WrapperVO> reajusteList =
            dwf.findByDynamicFilter(
                "TimReajusteLocContrato",
                " RLCESTAGIO = 'RE' AND RLCCONTRATO = " + loccodigo);

        for (WrapperVO reajusteVO : reajusteList) {
          reajusteVO.set("RLCBLOQUEADO", "S");
          reajusteVO.persist();
        }
      }
    }

    return String.format("Foi alterado o valor de %s aluguéis. ", count);
  }

  /**
   * Changes the due day from the starting installment onward. If no installments are selected,
   * nothing is written and the count reported is 0.
   */
  public String alterarDiaVencAluguel() throws Exception {
    List<Map<String, Object>> parcelasColl = buscarParcelasAluguel();

    int count = 0;

    if (parcelasColl.size() > 0) {
      Map<String, Object> parcela = parcelasColl.iterator().next();

      WrapperVO parcelaVO = dwf.findByPK("Financeiro", parcela.get("NUFIN"));

      // The first row returned must be the starting installment itself; otherwise TIM_E00935 stops
      // the change before anything is written.
      if (parcelaVO.asBigDecimalOrZero("TIMPARCELA").compareTo(parcelaIni) != 0) {
        MessageBuilder msg = new MessageBuilder();
        msg.appendMsg(
            "Não foi possível encontrar a parcela de número %s."); // 0 - Número da parcela a partir
        // da qual a alteração será feita
        msg.appendArg(parcelaIni);
        throw SKError.registry(
            TSLevel.ERROR, "TIM_E00935", new MGEModelException(msg.build()));
      }

      // Alterando as informações na Negociação
      WrapperVO negociacaoVO =
          dwf.findByPK("TimNegociacao", new Object[] {loccodigo, lcrcontador});

      // The session flag tells TimNegociacaoListener that this negotiation update comes from a
      // due-day change. The finally block resets it to false even when persist fails, so later
      // negotiation updates in the session are handled normally.
      try {
        // Propriedade para não ocorrer a listener de alteração, pois quando altera o dia do
        // vencimento, a negociação é alterada e será chamada a listener de alteração de negociação
        JapeSession.putProperty(TimNegociacaoListener.ALTERANDO_DIA_VENCIMENTO, true);

        // The old day is read before the set, for the SAC line.
        int diaVencAntigo = negociacaoVO.asInt("LCRDIAVENC");

        negociacaoVO.set("LCRDIAVENC", diaVencIni);
        negociacaoVO.persist();
        msgSAC.append("Dia de vencimento (de " + diaVencAntigo + " para " + diaVencIni + "); ");
        msgSAC.append(newLine);
      } finally {
        JapeSession.putProperty(TimNegociacaoListener.ALTERANDO_DIA_VENCIMENTO, false);
      }

      // Verificando parâmetro para realizar o reajuste de vencimento das datas
      boolean ajustarDatasContrato =
          MGEParameters.asBoolean(
              "mge.tim", "br.com.meldaria.timimob.parametro.timreajuvar");
      // When the parameter is on, the lease base date moves by the same number of days as the
      // first installment's due day, and the negotiation end date is recomputed afterwards.
      if (ajustarDatasContrato) {
        // Atualizando o campo LOCDATABASE da locação
        WrapperVO locacaoVO = dwf.findByPK("TimLocacao", loccodigo);

        // Example: new day 10 and the first installment due on day 25 give -15, so LOCDATABASE
        // moves 15 days back.
        int diffDias = diaVencIni.intValue() - TimeUtils.getDayOfMonth(parcelaVO.asTimestamp("DTVENC"));

        // Alterando a data base.
        locacaoVO.setProperty(
            "LOCDATABASE", 
            TimTimeUtils.addDays(locacaoVO.asTimestamp("LOCDATABASE"), diffDias));
     
        locacaoVO.persist();

        // atualiza o vencimento das parcelas
        count = alteraDtVencFinanceiro(parcelasColl);

        // Calcular a nova data de término da negociação com a base atual
        NegociacaoBO negociacaoBO = new NegociacaoBO();
        // The end date is computed after the base date and the installments were persisted, so it
        // reflects the new dates. A null result leaves LCRDATATERMINO unchanged.
        Timestamp dtTermino = negociacaoBO.getDtTerminoNegociacao(loccodigo);
        if (dtTermino != null) {
          negociacaoVO.setProperty("LCRDATATERMINO", dtTermino);
          negociacaoVO.persist();
        }
      } else {
        // Without the parameter, only the installment dates and their details change. The lease
        // and the negotiation end date are left as they are.
        count = alteraDtVencFinanceiro(parcelasColl);
      }
    }
    return String.format("Foi alterada a data de vencimento de %s aluguéis. ", count);
  }

  /**
   * Moves each installment's due date to the new day within its original month, and can prorate or
   * shift its rent detail. Returns how many installments were updated.
   */
  private int alteraDtVencFinanceiro(List<Map<String, Object>> parcelasColl) throws Exception {
    int count = 0;
    int numParcela = 0;
    int parcelaFin = 0;
    // Starts at 30. Once the contract's ADMDIASUTEISCALCPROP sets it, the value stays for the
    // later installments of the loop.
    int qtdDiasMes = 30;

    // parcelaFin becomes the highest installment number in the selection, and a missing TIMPARCELA
    // counts as 0.
    for (Map<String, Object> parcela : parcelasColl) {
      int parcelaAtual =
          NumberUtil.getValueOrZero((BigDecimal) parcela.get("TIMPARCELA")).intValue();
      if (parcelaAtual > parcelaFin) parcelaFin = parcelaAtual;
    }

    for (Map<String, Object> parcela : parcelasColl) {

      WrapperVO financeiroVO = dwf.findByPK("Financeiro", new Object[] {parcela.get("NUFIN")});

      // Rows must start at the starting installment and then rise by exactly one. Example: 5, 6, 8
      // stops at the third row with "Parcela 7 não foi localizada." Rows already persisted in
      // earlier iterations are not undone by this method.
      if (count == 0 && financeiroVO.asInt("TIMPARCELA") != parcelaIni.intValue()) {
        // A primeira parcela não foi encontrada
        throw SKError.registry(
            TSLevel.ERROR,
            "TIM_E01357",
            new MGEModelException(String.format("Parcela %s não foi localizada.", parcelaIni)));
      }

      if (count > 0 && numParcela + 1 != financeiroVO.asInt("TIMPARCELA")) {
        // As parcelas não estão em sequência na fila.
        throw SKError.registry(
            TSLevel.ERROR,
            "TIM_E01358",
            new MGEModelException(
                String.format("Parcela %s não foi localizada.", numParcela + 1)));
      }

      numParcela = financeiroVO.asInt("TIMPARCELA");

      Timestamp dtVencOriginal = financeiroVO.asTimestamp("DTVENCINIC");
      int diaVencReal = diaVencIni.intValue();

      // The day is capped at the last day of the original month. Example: day 31 on an installment
      // originally due in a 28-day month becomes day 28.
      if (diaVencReal > TimTimeUtils.getLastDayOfMonth(dtVencOriginal)) {
        diaVencReal = TimTimeUtils.getLastDayOfMonth(dtVencOriginal);
      }
      // The base is DTVENCINIC, not DTVENC. Because both fields get the new date, running the
      // change again starts from the date set last time.
      Timestamp dtVencNovo = TimTimeUtils.set(dtVencOriginal, Calendar.DATE, diaVencReal);

      financeiroVO.setProperty("DTVENC", dtVencNovo);
      financeiroVO.setProperty("DTVENCINIC", dtVencNovo);
      limparCodigoBarraLinhaDigitavel(financeiroVO);
      financeiroVO.persist();

      // Atualizar Detalhamento
      boolean calcularValorProporcional =
          MGEParameters.asBoolean(
              "mge.tim", "br.com.meldaria.timimob.parametro.timgerprpdtvenc");

      // The parameter is read on every iteration. Proration and period moves happen only when it
      // is true; otherwise only the dates and barcode fields change.
      if (calcularValorProporcional) {

        Collection<WrapperVO> detalhamentosColl = buscarDetalhamentosAluguel((BigDecimal) parcela.get("NUFIN"));
        if (detalhamentosColl.isEmpty()) {
          throw SKError.registry(
              TSLevel.ERROR,
              "TIM_E01359",
              new MGEModelException(
                  String.format(
                      "Detalhamento de aluguel não foi localizado para a parcela %s.",
                      parcela.get("NUFIN"))));
        }

        WrapperVO detalhamentoVO = detalhamentosColl.iterator().next();

        DynamicVO contratoAdmVO =
            financeiroVO.asDymamicVO("TimLocacao").asDymamicVO("TimContratoAdm");

        // Day difference between the new and the original due date, as returned by
        // TimeUtils.getDifference. It drives both the prorated amount and the date shifts below.
        BigDecimal diffDtVenc =
            BigDecimal.valueOf(TimeUtils.getDifference(dtVencNovo, dtVencOriginal, false));

        // "DI" divides by the length of the original month, "DF" by the length of the new month,
        // and any other value by 30. A null setting keeps the value from the previous installment.
        if (contratoAdmVO.getProperty("ADMDIASUTEISCALCPROP") != null) {
          String tipoDiasProporcionais =
              contratoAdmVO.asString("ADMDIASUTEISCALCPROP");
          if ("DI".equals(tipoDiasProporcionais))
            qtdDiasMes = TimTimeUtils.getLastDayOfMonth(dtVencOriginal);
          else if ("DF".equals(tipoDiasProporcionais))
            qtdDiasMes = TimTimeUtils.getLastDayOfMonth(dtVencNovo);
          else qtdDiasMes = 30;
        }

        // The starting installment gets a prorated amount and only its period end moves. The last
        // installment of the range gets the opposite proration, and only its start moves, but only
        // when the contract has later rent installments. Every other installment keeps its value
        // and has its whole period shifted.
        if (financeiroVO.asInt("TIMPARCELA") == parcelaIni.intValue()) {
          // Se for a primeira parcela da fila que foi alterada
          aplicarProporcao(parcela, financeiroVO, detalhamentoVO, diffDtVenc, qtdDiasMes);

          detalhamentoVO.setProperty(
              "DTLDTFIM",
              TimTimeUtils.addDays(
                  detalhamentoVO.asTimestamp("DTLDTFIM"), diffDtVenc.intValue()));
          validarDtIniDtFin(detalhamentoVO, diffDtVenc);

        } else if (financeiroVO.asInt("TIMPARCELA") == parcelaFin) {
          // Se for a Ultima parcela da fila que foi alterada

          StringBuilder sqlUltParcela = new StringBuilder();
          sqlUltParcela.append(" SELECT MAX(F.TIMPARCELA) ");
          sqlUltParcela.append(" FROM TGFFIN F ");
          sqlUltParcela.append(" WHERE F.RECDESP = 1 ");
          sqlUltParcela.append(" AND NVL(F.TIMORIGRENEG,'N') = 'N' ");
          sqlUltParcela.append(" AND F.TIMORIGEM = 'AL' ");
          sqlUltParcela.append(" AND F.TIMCONTRATOLOC = ? ");

          // Highest rent installment of the contract, excluding renegotiation-origin rows. It
          // tells whether installments exist beyond this range.
          BigDecimal ultimaParcela = Query.findBigDecimal(sqlUltParcela.toString(), loccodigo);

          // Example: range 5..10 and contract ending at 12 takes the prorate branch. If the
          // contract ends at 10, the period is simply shifted.
          if (parcelaFin < ultimaParcela.intValue()) {

            // The negated difference prorates in the opposite direction, undoing on the range's
            // last installment the days added or removed at its start.
            aplicarProporcao(parcela, financeiroVO, detalhamentoVO, diffDtVenc.negate(), qtdDiasMes);

            detalhamentoVO.setProperty(
                "DTLDTINIC",
                TimTimeUtils.addDays(
                    detalhamentoVO.asTimestamp("DTLDTINIC"), diffDtVenc.intValue()));

            validarDtIniDtFin(detalhamentoVO, diffDtVenc.negate());
          } else moverPeriodoDetalhamento(detalhamentoVO, diffDtVenc);

        } else moverPeriodoDetalhamento(detalhamentoVO, diffDtVenc);

        // Regerar o complemento
        detalhamentoVO.set(
            "DTLCOMPLEMENTO", DetalhamentoHelper.getComplementoPeriodo(detalhamentoVO));

        // The complement text is rebuilt from the new period dates before persisting, so it never
        // describes the old period.
        detalhamentoVO.persist();
      }
      count++;
    }
    return count;
  }

  /**
   * Base rent details of an installment: the rent history code with no adjustment link, oldest
   * code first. Callers take the first element.
   */
  private Collection<WrapperVO> buscarDetalhamentosAluguel(BigDecimal nufin) throws Exception {

    FinderWrapper finderDetalhamentos =
        new FinderWrapper(
            "TimDetalhamento",
            "DTLPARCELA=? AND DTLHISTORICO=? AND DTLREAJUSTE IS NULL"); // PARCELA, HISTÓRICO

    finderDetalhamentos.setFinderArguments(new Object[] {nufin, paramHistDetlAluguel});

    finderDetalhamentos.setOrderBy("DTLCODIGO ASC");

    Collection<WrapperVO> detalhamentosColl = dwf.findByFinder(finderDetalhamentos);

    return detalhamentosColl;
  }

  /**
   * Deletes the adjustment details of an installment and returns how many were removed.
   * alterarValorAluguel uses that count to decide whether to block pending adjustments.
   */
  private int excluirDetalhamentosReajuste(BigDecimal nufin) throws Exception {

    FinderWrapper finderDetalhamentos =
        new FinderWrapper(
            "TimDetalhamento",
            "DTLPARCELA=? AND DTLHISTORICO=? AND DTLREAJUSTE IS NOT NULL"); // PARCELA, HISTÓRICO

    finderDetalhamentos.setFinderArguments(new Object[] {nufin, paramHistDetlAluguelReajuste});

    return dwf.removeByCriteria(finderDetalhamentos);
  }

  /** Em caso de erro, lança exception */
  private void validarDtIniDtFin(WrapperVO detalhamentoVO, BigDecimal diffDtVenc) throws Exception {

    // A start equal to the end passes; only a start later than the end raises TIM_E00939, with the
    // installment, the days and both dates.
    if (detalhamentoVO.asTimestamp("DTLDTINIC").compareTo(detalhamentoVO.asTimestamp("DTLDTFIM"))
        > 0) {
      MessageBuilder msg = new MessageBuilder();
      msg.appendMsg(
          "Não é possível proporcionalizar parcela %s. "); // 0 - Número da parcela do financeiro
      msg.appendMsg("%s dias somados tornam a data de início %s maior que a data final %s.");
      msg.appendArg(detalhamentoVO.get("DTLPARCELA")); // 0 - Número da parcela do financeiro
      msg.appendArg(diffDtVenc); // 1 - Quantidade de dias somados
      msg.appendData(detalhamentoVO.asTimestamp("DTLDTINIC")); // 2 - Data inicial
      msg.appendData(detalhamentoVO.asTimestamp("DTLDTFIM")); // 3 - Data final
      throw SKError.registry(
          TSLevel.ERROR, "TIM_E00939", new MGEModelException(msg.build())); // TIM_E00939
    }
  }

  /**
   * Shifts both ends of the detail period by the same number of days, so its length does not
   * change.
   */
  private void moverPeriodoDetalhamento(WrapperVO detalhamentoVO, BigDecimal diffDtVenc)
      throws Exception {

    detalhamentoVO.setProperty(
        "DTLDTINIC",
        TimTimeUtils.addDays(detalhamentoVO.asTimestamp("DTLDTINIC"), diffDtVenc.intValue()));
    detalhamentoVO.setProperty(
        "DTLDTFIM",
        TimTimeUtils.addDays(detalhamentoVO.asTimestamp("DTLDTFIM"), diffDtVenc.intValue()));
  }

  /**
   * Adds diffDtVenc days of daily rent to the detail amount and resolves which party receives. The
   * result is stored as a positive amount rounded to 2 places.
   */
  private void aplicarProporcao(
      Map<String, Object> parcela,
      WrapperVO financeiroVO,
      WrapperVO detalhamentoVO,
      BigDecimal diffDtVenc,
      int qtdDiasMes)
      throws Exception {
    /** Buscar o valor atual do aluguel da negociação */
    WrapperVO negociacaoVO = 
        dwf.findByPK("TimNegociacao", 
            new Object[] {financeiroVO.get("TIMCONTRATOLOC"), financeiroVO.get("TIMNEGOCIACAO")});
    // Uses the negotiation's current rent and falls back to the original rent, or zero, when no
    // current value is stored.
    BigDecimal valorAluguel =
        negociacaoVO.asBigDecimal("LCRVALORALUGUELATUAL");

    if (valorAluguel == null)
      valorAluguel =
          negociacaoVO.asBigDecimalOrZero("LCRVALORALUGUEL");

    // Daily rent times days, with DECIMAL128 to avoid a non-terminating division. Example: 1200 /
    // 30 × 5 = 200, and -5 days gives -200.
    BigDecimal valor =
        valorAluguel
            .divide(BigDecimal.valueOf(qtdDiasMes), MathContext.DECIMAL128)
            .multiply(diffDtVenc, MathContext.DECIMAL128);

    BigDecimal valorAluguelAtual = (BigDecimal) parcela.get("VALORALUGUEL");
    valorAluguelAtual = NumberUtil.getValueOrZero(valorAluguelAtual);

    // The check uses the installment's VALORALUGUEL from the query row, not the detail amount.
    // Example: 150 plus -200 is -50, which raises TIM_E00940.
    if (valorAluguelAtual.add(valor).compareTo(BigDecimal.ZERO) < 0) {
      MessageBuilder msg = new MessageBuilder();
      msg.appendMsg("Não é possível proporcionalizar parcela %s. "); // 0 - Número da parcela do financeiro
      msg.appendMsg("%s dias somados tornam o valor do aluguel %s negativo.");
      msg.appendArg(detalhamentoVO.get("DTLPARCELA")); // 0 - Número da parcela do financeiro
      msg.appendArg(diffDtVenc); // 1 - Quantidade de dias somados
      msg.appendCurrency(valorAluguelAtual.add(valor)); // 2 - Valor novo do aluguel
      throw SKError.registry(
          TSLevel.ERROR, "TIM_E00940", new MGEModelException(msg.build()));
    }

    // The signed detail amount is positive when DTLRECEBEDE is "I" and negative when
    // DTLREPASSAPARA is "I". Example: detail 500 received by "I" plus 200 gives 700, and passed to
    // "I" gives -300.
    if ("I".equals(detalhamentoVO.asString("DTLRECEBEDE")))
      valor = detalhamentoVO.asBigDecimalOrZero("DTLVALOR").abs().add(valor);
    
    else if ("I".equals(detalhamentoVO.asString("DTLREPASSAPARA")))
      valor = detalhamentoVO.asBigDecimalOrZero("DTLVALOR").abs().negate().add(valor);

    String recebe = detalhamentoVO.asString("DTLRECEBEDE");
    String repassa = detalhamentoVO.asString("DTLREPASSAPARA");

    // A non-negative result swaps the two parties when DTLRECEBEDE is not "I". A negative result
    // swaps them when DTLREPASSAPARA is not "I". The sign is then dropped.
    if (valor.compareTo(BigDecimal.ZERO) >= 0) {
      if (!"I".equals(recebe)) {
        detalhamentoVO.set("DTLRECEBEDE", repassa);
        detalhamentoVO.set("DTLREPASSAPARA", recebe);
      }
    } else {
      if (!"I".equals(repassa)) {
        detalhamentoVO.set("DTLRECEBEDE", repassa);
        detalhamentoVO.set("DTLREPASSAPARA", recebe);
      }
    }
    detalhamentoVO.setProperty("DTLVALOR", BigDecimalUtil.getRounded(valor.abs(), 2));
  }

  /**
   * Sets each selected installment's partner to the contract's responsible tenant and counts which
   * ones actually changed.
   */
  public String atualizaInqRespAluguel() throws Exception {
    List<Map<String, Object>> parcelasColl = buscarParcelasAluguel();

    int countTrue = 0;
    int countFalse = 0;

    for (Map<String, Object> parcela : parcelasColl) {

      WrapperVO financeiroVO = dwf.findByPK("Financeiro", new Object[] {parcela.get("NUFIN")});

      boolean atualizou = atualizaInqRespFinanceiro(financeiroVO);
      if (atualizou) countTrue++;
      else countFalse++;
    }

    // The SAC line is added only when every selected installment was changed. If some already
    // matched, the longer message is returned and no SAC line is added. Example: 3 rows with 1
    // already matching reports 2 and 1.
    if (countFalse > 0) {
      return String.format(
          "Foi atualizado o Parceiro de %s parcelas aluguéis. Sendo que %s aluguéis já estavam com o Parceiro igual ao Inquilino Responsável. ",
          countTrue, countFalse);
    } else if (countTrue > 0) {
      msgSAC.append("Responsável pelo boleto; " + newLine);
    }

    return String.format("Foi atualizado o Parceiro de %s parcelas aluguéis. ", countTrue);
  }

  /**
   * The responsible tenant is looked up again for each installment. Returns false, without
   * writing, when CODPARC already equals LCLLOCATARIO.
   */
  private boolean atualizaInqRespFinanceiro(WrapperVO financeiroVO) throws Exception {
    DynamicVO inqRespVO = AlugueisNegociacaoHelper.getInqRespContratoVO(dwfFacade, loccodigo);
    BigDecimal oldCodParcFin =
        financeiroVO.asBigDecimal("CODPARC");

    BigDecimal newCodParcFin = inqRespVO.asBigDecimal("LCLLOCATARIO");

    if (oldCodParcFin.compareTo(newCodParcFin) == 0) return false;

    financeiroVO.setProperty("CODPARC", newCodParcFin);
    financeiroVO.persist();

    return true;
  }

  /**
   * Writes the same fee to every selected installment and clears its barcode fields. The SAC line
   * is added only if at least one row was updated.
   */
  public String alteraTarifaAluguel() throws Exception {
    List<Map<String, Object>> parcelasColl = buscarParcelasAluguel();

    int count = 0;

    for (Map<String, Object> parcela : parcelasColl) {

      WrapperVO financeiroVO = dwf.findByPK("Financeiro", new Object[] {parcela.get("NUFIN")});

      financeiroVO.setProperty("VLRVENDOR", vlrTarifa);
      limparCodigoBarraLinhaDigitavel(financeiroVO);
      financeiroVO.persist();
      count++;
    }

    if (count > 0)
      msgSAC.append("Valor de tarifa (para R$" + vlrTarifa + "); " + newLine);

    return String.format("Foi alterado o valor tarifa de %s aluguéis. ", count);
  }

  /**
   * Loads the installment selection from a SQL resource. Callers read NUFIN, TIMPARCELA and
   * VALORALUGUEL from each row, and alteraDtVencFinanceiro rejects rows that are not consecutive
   * ascending installments.
   */
  private List<Map<String, Object>> buscarParcelasAluguel() throws Exception {
    String sqlDtlsAluguel =
        SqlUtil.loadSql(AlterarVariosAlugueis.class, "BuscarDetalhamentosAlterar.sql");

    // The five positional parameters must stay in this order to match the placeholders of the SQL
    // resource: contract, negotiation, starting installment (zero if null), rent history code and
    // adjustment history code.
    List<Object> paramsDtlsAluguel = new ArrayList<Object>();
    paramsDtlsAluguel.add(loccodigo);
    paramsDtlsAluguel.add(lcrcontador);
    paramsDtlsAluguel.add(BigDecimalUtil.getValueOrZero(parcelaIni));
    paramsDtlsAluguel.add(paramHistDetlAluguel);
    paramsDtlsAluguel.add(paramHistDetlAluguelReajuste);

    List<Map<String, Object>> rowsDtls = Query.findRows(sqlDtlsAluguel, paramsDtlsAluguel.toArray());

    return rowsDtls;
  }
}
