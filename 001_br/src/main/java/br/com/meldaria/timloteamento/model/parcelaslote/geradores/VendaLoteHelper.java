/*
 * Builds, validates and persists the installments of a lot sale contract as "Financeiro" records,
 * plus the "TimDetalhamentoLoteamento" detail rows whose net value sets each installment's
 * VLRDESDOB. The static calculators work out installment values: PRICE or a flat split, balloon
 * totals, interest compounded over a grace period and amortization. Each parcelaModelo* method
 * clones a template Financeiro record, overwrites it with contract, lot and bank-account data, and
 * then sets its own origin code, block flag and TIMPARCELA. The definir*Detalhamentos methods
 * attach details to an installment and recompute its VLRDESDOB from them. persistirParcelas then
 * creates each installment before its details, because the details need the installment's NUFIN.
 */
package br.com.meldaria.timloteamento.model.parcelaslote.geradores;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.timimob.model.utils.EntityFacadeFactoryW;
import br.com.meldaria.timimob.model.utils.FinanceiroUtil;
import br.com.meldaria.timimob.model.utils.MGEParameters;
import br.com.meldaria.timimob.model.utils.NumberUtil;
import br.com.meldaria.timimob.model.utils.data.TimTimeUtils;
import br.com.meldaria.timimob.model.utils.jape.EntityFacadeW;
import br.com.meldaria.timimob.model.utils.jape.WrapperVO;
import br.com.meldaria.timimob.model.utils.nativesql.Query;
import br.com.meldaria.timimob.model.utils.nativesql.ResultSetVisitor;
import br.com.meldaria.timloteamento.model.bo.DetalhaLoteamBO;
import br.com.meldaria.timloteamento.model.parcelaslote.bo.ResponsavelBoletoInfo;
import br.com.meldaria.timloteamento.model.parcelaslote.detalhamento.DefinidorFinanc;
import br.com.meldaria.timloteamento.model.parcelaslote.renegociacao.ModeloDetalhaHelper;
import br.com.meldaria.timloteamento.model.parcelaslote.rescisao.FinBaseConfig;
import br.com.meldaria.timloteamento.model.parcelaslote.rescisao.FinRestituicaoConfig;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

public class VendaLoteHelper {

  /**
   * A ready-made SQL IN list of installment origin codes. It covers the codes set by the model
   * methods below except "IT", which parcelaModeloITU uses, and it adds "PC", "FP" and "AC", which
   * this class never sets.
   */
  public static final String ORIGENS_LOTEAMENTO = "'PD','EN','FI','AR','PI','PC','FP','FB','AC'";

  private VendaLoteHelper() {

  }

  /**
   * Null-safe wrapper, so due dates and sale dates that are missing stay null instead of reaching
   * TimeUtils.clearTime.
   */
  private static Timestamp clearTime(final Timestamp data) {
    if (data == null) {
      return null;
    } else {
      return TimeUtils.clearTime(data);
    }
  }

  /**
   * Returns zero when there are no installments (qtdParc <= 0) or no positive balance. A
   * non-positive rate or a non-PRICE plan splits the balance evenly. PRICE uses saldo * i(1+i)^n /
   * ((1+i)^n - 1); for example saldo 1000, i 0.01, n 2 gives 0.010201 / 0.0201 * 1000, about
   * 507.51. saldo and txJuro must be non-null whenever qtdParc > 0, or compareTo throws a
   * NullPointerException.
   */
  public static BigDecimal calcularValorParcela(final boolean ehPrice, final BigDecimal saldo, final BigDecimal txJuro, final int qtdParc) {
    BigDecimal vlrParcela = null;

    if (qtdParc <= 0) {
      vlrParcela = BigDecimal.ZERO;
    } else if (saldo.compareTo(BigDecimal.ZERO) <= 0) {
      vlrParcela = BigDecimal.ZERO;
    } else if (txJuro.compareTo(BigDecimal.ZERO) <= 0) {
      vlrParcela = NumberUtil.divideAndRound(saldo, BigDecimal.valueOf(qtdParc));
    } else {
      if (ehPrice) {
        vlrParcela = NumberUtil.round(
            NumberUtil.divide(txJuro.add(BigDecimal.ONE).pow(qtdParc).multiply(txJuro), txJuro.add(BigDecimal.ONE).pow(qtdParc).subtract(BigDecimal.ONE))
                .multiply(saldo));
      } else {
        vlrParcela = NumberUtil.divideAndRound(saldo, BigDecimal.valueOf(qtdParc));
      }
    }

    return vlrParcela;
  }

  /**
   * Walks installments 1..qtdParc. Each installment's due month (Calendar.MONTH is zero-based,
   * hence the +1) is compared with mes, a month from 1 to 12. Each match adds vlrAnual, discounted
   * by (1+i)^i under PRICE. Example: first due date in March, 24 installments, mes 12 gives
   * matches at i = 10 and i = 22, so a flat plan totals 2 * vlrAnual.
   */
  public static BigDecimal calcularBalaoTotal(final boolean ehPrice, final Timestamp dtVencInic, final BigDecimal txJuro, final int qtdParc, final int mes, final BigDecimal vlrAnual) {
    final Calendar calendar = Calendar.getInstance();
    Timestamp dt = new Timestamp(dtVencInic.getTime());
    BigDecimal vlrTotalBalao = BigDecimal.ZERO;

    for (int i = 1; i <= qtdParc; i++) {
      calendar.setTimeInMillis(dt.getTime());
      if (calendar.get(Calendar.MONTH) + 1 == mes) {
        if (ehPrice) {
          vlrTotalBalao = vlrTotalBalao.add(NumberUtil.divide(BigDecimal.ONE, txJuro.add(BigDecimal.ONE).pow(i)).multiply(vlrAnual));
        } else {
          vlrTotalBalao = vlrTotalBalao.add(vlrAnual);
        }
      }
      // Each next date is computed from dtVencInic plus i months, not from the previous date. A
      // day like the 31st is therefore not carried down after a short month.
      dt = TimTimeUtils.addMonths(dtVencInic, i);
    }

    return vlrTotalBalao;
  }

  /**
   * Only PRICE plans whose grace period starts before the first due date are affected. The balance
   * is compounded monthly up to one month before the first due date, the point where the first
   * installment's own interest begins. Example: 3 months at 0.01 turn 1000 into 1000 * 1.030301 =
   * 1030.30. Any other case returns saldo unchanged.
   */
  public static BigDecimal calcularCarencia(final boolean ehPrice, BigDecimal saldo, final Timestamp dtInicioCarencia, final Timestamp dtVencInic, final BigDecimal txJuro) {
    if (ehPrice && dtInicioCarencia.before(dtVencInic)) {
      final Timestamp dtFinalCarencia = TimTimeUtils.add(dtVencInic, Calendar.MONTH, -1);
      final int difMeses = TimTimeUtils.getDifferenceInMonths(dtFinalCarencia, dtInicioCarencia);
      if (difMeses > 0) {
        saldo = BigDecimalUtil.getRounded(saldo.multiply(txJuro.add(BigDecimal.ONE).pow(difMeses)), 2);
      }
    }
    return saldo;
  }

  /**
   * Discounts an installment value back by (1+i)^n to get its principal share. For example 507.51
   * with i 0.01 and n 2 gives 507.51 / 1.0201, about 497.51. The power is computed in double
   * precision, and a non-positive nroParcela returns vlrDesdob unchanged.
   */
  public static BigDecimal calcularAmortizacao(final BigDecimal vlrDesdob, final BigDecimal txJuro, final BigDecimal nroParcela) {
    BigDecimal vlrAmortizacao = vlrDesdob;
    if (nroParcela.compareTo(BigDecimal.ZERO) > 0) {
      final BigDecimal fator = BigDecimal.valueOf(Math.pow(txJuro.add(BigDecimal.ONE).doubleValue(), nroParcela.doubleValue()));
      // fator is zero only when txJuro is -1. The check keeps that case from dividing by zero and
      // leaves the value undiscounted.
      if (BigDecimal.ZERO.compareTo(fator) != 0) {
        vlrAmortizacao = NumberUtil.divide(vlrDesdob, fator);
      }
    }
    return vlrAmortizacao;
  }

  /**
   * Modifies detalhaColl in place. Details with value <= 0 are dropped unless the timperdetneg
   * parameter is true. Each kept detail covers the month ending on the installment's due date, so
   * DTVENC should already be set, otherwise LDTDTFIM ends up null. VLRDESDOB is then replaced by
   * the rounded net value of what remains.
   */
  private static void vincularDetalhamentos(final DynamicVO parcelaVO, final Collection<DynamicVO> detalhaColl) throws Exception {
    Timestamp dtVenc = parcelaVO.asTimestamp("DTVENC");
    dtVenc = VendaLoteHelper.clearTime(dtVenc);
    final List<DynamicVO> detalhaRmColl = new LinkedList<>();
    for (final DynamicVO detalhVO : detalhaColl) {
      // The parameter is read only for non-positive details, because the && short-circuits, and it
      // is read again on each such detail.
      if ((BigDecimal.ZERO.compareTo(detalhVO.asBigDecimalOrZero("LDTVALOR")) >= 0) && !MGEParameters.requiredAsBoolean("mge.timlte", "br.com.meldaria.timloteamento.parametro.timperdetneg")) {
        detalhaRmColl.add(detalhVO);
      } else {
        detalhVO.setProperty("LDTDTINIC", VendaLoteHelper.clearTime(TimTimeUtils.addMonths(dtVenc, -1)));
        detalhVO.setProperty("LDTDTFIM", dtVenc);
      }
    }
    // Removal happens after the loop, because removing from the collection while iterating it with
    // for-each would throw ConcurrentModificationException.
    detalhaColl.removeAll(detalhaRmColl);

    parcelaVO.setProperty("VLRDESDOB", BigDecimalUtil.getRounded(DetalhaLoteamBO.calcularValorLiquido(detalhaColl), 2));
    parcelaVO.setProperty("TimDetalhamentoLoteamento", detalhaColl);
  }

  /**
   * Loads the template Financeiro by nuFinMod and fills it from the contract. The contract must
   * carry TimLote with TimLoteamento and TimImobiliaria. Bank fields are set only when the
   * loteamento has a ContaBancaria, so they may stay unset, and validarParcelas catches that.
   */
  private static DynamicVO parcelaModelo(final DynamicVO contratoVO, final BigDecimal nuFinMod) throws Exception {
    final EntityFacade dwf = EntityFacadeFactoryW.newEntityFacade();

    final ResponsavelBoletoInfo respBolInfor = new ResponsavelBoletoInfo(contratoVO);

    final DynamicVO loteVO = contratoVO.asDymamicVO("TimLote");
    final DynamicVO loteamentoVO = loteVO.asDymamicVO("TimLoteamento");

    // Carrega parcela modelo
    DynamicVO finModeloVO = (DynamicVO) dwf.findEntityByPrimaryKeyAsVO("Financeiro", new Object[] { nuFinMod });
    // Works on a clone, so the overrides below go into a new VO rather than the loaded one.
    finModeloVO = finModeloVO.buildClone();

    final BigDecimal compradorRespBol = respBolInfor.getParceiroBoleto();

    // Limpa propriedades da parcela.
    final FinanceiroUtil finUtil = new FinanceiroUtil(finModeloVO);
    finUtil.limparObrigatorios();

    // Sobrescreve informações do modelo
    finModeloVO.setProperty("TIMCONTRATOLTV", contratoVO.asBigDecimal("LTVCODIGO"));
    // The document number shares the contract code with TIMCONTRATOLTV. liberarParcelas queries
    // installments by TIMCONTRATOLTV.
    finModeloVO.setProperty("NUMNOTA", contratoVO.asBigDecimal("LTVCODIGO"));
    finModeloVO.setProperty("CODPARC", compradorRespBol);
    finModeloVO.setProperty("DTNEG", VendaLoteHelper.clearTime(contratoVO.asTimestamp("LTVDATADAVENDA")));
    finModeloVO.setProperty("DTENTSAI", VendaLoteHelper.clearTime(contratoVO.asTimestamp("LTVDATADAVENDA")));

    final DynamicVO contaBancariaVO = loteamentoVO.asDymamicVO("ContaBancaria");
    if (contaBancariaVO != null) {
      finModeloVO.setProperty("VLRVENDOR", contaBancariaVO.asBigDecimalOrZero("TAXA"));
      finModeloVO.setProperty("CODCTABCOINT", contaBancariaVO.asBigDecimalOrZero("CODCTABCOINT"));
      finModeloVO.setProperty("CODEMP", contaBancariaVO.asBigDecimal("CODEMP"));
      finModeloVO.setProperty("CODBCO", contaBancariaVO.asBigDecimal("CODBCO"));
    }

    finModeloVO.setProperty("CODPROJ", loteamentoVO.asBigDecimal("LOTPROJETO"));

    final DynamicVO imobiliariaVO = contratoVO.asDymamicVO("TimImobiliaria");
    finModeloVO.setProperty("CODCENCUS", imobiliariaVO.asBigDecimal("IMBCODCENCUSLOTEAMENTO"));
    // Receivable by default. parcelaModeloITU flips this to -1.
    finModeloVO.setProperty("RECDESP", BigDecimal.ONE);
    // Comum a todas as parcelas
    finModeloVO.setProperty("TIMPARCELA", BigDecimal.ONE);

    // Default unblocked. Most public callers replace this with validarBloqueioParcelas() or an
    // explicit value.
    finModeloVO.setProperty("TIMBLOQUEADA", "N");
    // Limpa os vínculos de renegociação herdados do modelo
    finModeloVO.setProperty("TIMRENEGLOTE", null);
    finModeloVO.setProperty("TIMRENEGCANCLOTE", null);

    return finModeloVO;
  }

  /**
   * Base for most model variants. It fails with TIM_E00399 when the loteamento has no
   * LOTMODFINPARC. The variants call this and then override origin, block flag and TIMPARCELA, so
   * later setProperty calls win.
   */
  public static DynamicVO parcelaModeloFinanciamento(final DynamicVO contratoVO) throws Exception {
    final DynamicVO loteVO = contratoVO.asDymamicVO("TimLote");
    final DynamicVO loteamentoVO = loteVO.asDymamicVO("TimLoteamento");

    final BigDecimal nuFinMod = loteamentoVO.asBigDecimal("LOTMODFINPARC");
    if (nuFinMod == null) {
      throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E00399",
          new MGEModelException(" necessário informar o modelo de Financeiro no cadastro de loteamento."));
    }

    final DynamicVO finModVO = parcelaModelo(contratoVO, nuFinMod);
    finModVO.setProperty("TIMBLOQUEADA", VendaLoteHelper.validarBloqueioParcelas());
    finModVO.setProperty("TIMORIGEM", "FI");
    finModVO.setProperty("TIMPARCELA", BigDecimal.ONE);
    return finModVO;
  }

  /**
   * Bank-financed installment, origin "FB". It is always unblocked and has TIMPARCELA 0.
   */
  public static DynamicVO parcelaModeloFinancBanco(final DynamicVO contratoVO) throws Exception {
    final DynamicVO finModVO = parcelaModeloFinanciamento(contratoVO);

    finModVO.setProperty("TIMBLOQUEADA", "N");
    finModVO.setProperty("TIMORIGEM", "FB");

    finModVO.setProperty("TIMPARCELA", BigDecimal.ZERO);

    return finModVO;
  }

  /**
   * Intermediate installment, origin "PI". It uses the configured block flag, and liberarParcelas
   * later unblocks it once it is due before the next readjustment date.
   */
  public static DynamicVO parcelaModeloFinancIntermed(final DynamicVO contratoVO) throws Exception {
    final DynamicVO finModVO = parcelaModeloFinanciamento(contratoVO);

    finModVO.setProperty("TIMBLOQUEADA", VendaLoteHelper.validarBloqueioParcelas());
    finModVO.setProperty("TIMORIGEM", "PI");

    // Comum às parcelas intermediárias
    finModVO.setProperty("TIMPARCELA", BigDecimal.ZERO);
    return finModVO;
  }

  /**
   * Same shape as parcelaModeloFinanciamento, but it uses the loteamento's renegotiation template
   * LOTMODFINRENEGPARC. It fails with TIM_E00400 when that is missing. The origin stays "FI".
   */
  public static DynamicVO parcelaModeloRenegSaldo(final DynamicVO contratoVO) throws Exception {
    final DynamicVO loteVO = contratoVO.asDymamicVO("TimLote");
    final DynamicVO loteamentoVO = loteVO.asDymamicVO("TimLoteamento");

    final BigDecimal nuFinMod = loteamentoVO.asBigDecimal("LOTMODFINRENEGPARC");
    if (nuFinMod == null) {
      throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E00400",
          new MGEModelException(" necessário informar o modelo de Financeiro para Renegociação no cadastro de loteamento."));
    }

    final DynamicVO finModVO = parcelaModelo(contratoVO, nuFinMod);
    finModVO.setProperty("TIMBLOQUEADA", VendaLoteHelper.validarBloqueioParcelas());
    finModVO.setProperty("TIMORIGEM", "FI");
    finModVO.setProperty("TIMPARCELA", BigDecimal.ONE);
    return finModVO;
  }

  /**
   * Built from the financing model but turned into a payable provision: RECDESP -1, PROVISAO "S"
   * and an operation type from the timtipoperitu parameter. Because RECDESP is not 1,
   * liberarParcelas never selects it, and "IT" is not in ORIGENS_LOTEAMENTO.
   */
  public static DynamicVO parcelaModeloITU(final DynamicVO contratoVO) throws Exception {
    final DynamicVO finModVO = parcelaModeloFinanciamento(contratoVO);

    final BigDecimal paramCodTipOper = MGEParameters.requiredAsBigDecimal("mge.timlte", "br.com.meldaria.timloteamento.parametro.timtipoperitu");

    finModVO.setProperty("TIMBLOQUEADA", "N");
    finModVO.setProperty("TIMORIGEM", "IT");
    finModVO.setProperty("TIMPARCELA", BigDecimal.ZERO);
    finModVO.setProperty("CODTIPOPER", paramCodTipOper);
    finModVO.setProperty("RECDESP", BigDecimal.ONE.negate());
    finModVO.setProperty("PROVISAO", "S");
    // Clears any detail collection, so persistirParcelas creates no detail rows for this
    // installment.
    finModVO.setProperty("TimDetalhamentoLoteamento", null);
    return finModVO;
  }

  /**
   * Arras installment, origin "AR". Operation type, nature and title type each come from a
   * required parameter, and TIMPARCELA is fixed at 600. liberarParcelas unblocks open "AR"
   * installments without any date condition.
   */
  public static DynamicVO parcelaModeloArras(final DynamicVO contratoVO) throws Exception {
    final DynamicVO finModVO = parcelaModeloFinanciamento(contratoVO);
    final MGEParameters params = new MGEParameters("mge.timlte");

    final BigDecimal codtipoper = params.requiredAsBigDecimal("br.com.meldaria.timloteamento.parametro.timoperarr");
    final BigDecimal codnat = params.requiredAsBigDecimal("br.com.meldaria.timloteamento.parametro.timnatarr");
    final BigDecimal codtiptit = params.requiredAsBigDecimal("br.com.meldaria.timloteamento.parametro.timtiptitarr");

    finModVO.setProperty("TIMBLOQUEADA", VendaLoteHelper.validarBloqueioParcelas());
    finModVO.setProperty("TIMORIGEM", "AR");

    finModVO.setProperty("TIMPARCELA", BigDecimal.valueOf(600));

    // Dados específicos das arras
    finModVO.setProperty("CODTIPOPER", codtipoper);
    finModVO.setProperty("CODNAT", codnat);
    finModVO.setProperty("CODTIPTIT", codtiptit);
    return finModVO;
  }

  /**
   * Differentiated installment, origin "PD", never blocked. Open "PD" installments prevent
   * liberarParcelas from unblocking anything.
   */
  public static DynamicVO parcelaModeloDiferenciada(final DynamicVO contratoVO) throws Exception {
    final DynamicVO finModVO = parcelaModeloFinanciamento(contratoVO);

    finModVO.setProperty("TIMBLOQUEADA", "N");
    finModVO.setProperty("TIMORIGEM", "PD");

    // Comum a parcelas diferenciadas
    finModVO.setProperty("TIMPARCELA", BigDecimal.ONE);
    return finModVO;
  }

  /**
   * Down-payment installment, origin "EN". Like "AR", it is unblocked by liberarParcelas
   * regardless of its due date.
   */
  public static DynamicVO parcelaModeloEntrada(final DynamicVO contratoVO) throws Exception {
    final DynamicVO finModVO = parcelaModeloFinanciamento(contratoVO);

    finModVO.setProperty("TIMBLOQUEADA", VendaLoteHelper.validarBloqueioParcelas());
    finModVO.setProperty("TIMORIGEM", "EN");
    finModVO.setProperty("TIMPARCELA", BigDecimal.ZERO);
    return finModVO;
  }

  /**
   * Does not go through parcelaModelo. The template comes straight from a parameter, chosen by
   * aprovSaldo, and FinBaseConfig builds the resulting installment from the contract and that
   * template.
   */
  public static DynamicVO parcelaModeloDevolucao(final DynamicVO contratoVO, final boolean aprovSaldo) throws Exception {
    final MGEParameters parameters = new MGEParameters("mge.timlte");
    BigDecimal nuFinMod = null;
    if (!aprovSaldo) {
      nuFinMod = parameters.requiredAsBigDecimal("br.com.meldaria.timloteamento.parametro.timparcdvresci");
    } else {
      nuFinMod = parameters.requiredAsBigDecimal("br.com.meldaria.timloteamento.parametro.timparcapresci");
    }

    final DynamicVO finModVO = (DynamicVO) EntityFacadeFactoryW.newEntityFacade().findEntityByPrimaryKeyAsVO("Financeiro", new Object[] { nuFinMod });

    // Configura a parcela financeira modelo
    FinBaseConfig rescConfig;

    rescConfig = new FinBaseConfig(contratoVO, finModVO);
    // Gera a parcela financeira devidamente configurada
    return rescConfig.buildFin();

  }

  /**
   * Delegates entirely to FinRestituicaoConfig, which receives only the contract.
   */
  public static DynamicVO parcelaModeloRestituicao(final DynamicVO contratoVO) throws Exception {
    final FinRestituicaoConfig finRestConfig = new FinRestituicaoConfig(contratoVO);
    return finRestConfig.buildFin();
  }

  /**
   * Wraps the whole VLRDESDOB in one arras-type detail, then recomputes VLRDESDOB from it. If
   * VLRDESDOB is zero or negative and timperdetneg is false, the detail is dropped and VLRDESDOB
   * becomes the net value of an empty collection.
   */
  public static void definirArrasDetalhamentos(final DynamicVO parcelaVO) throws Exception {
    final EntityFacade dwf = EntityFacadeFactoryW.newEntityFacade();
    final DefinidorFinanc modelo = new DefinidorFinanc();

    final DynamicVO detalhaVO = (DynamicVO) dwf.getDefaultValueObjectInstance("TimDetalhamentoLoteamento");
    modelo.arras(detalhaVO);

    final List<DynamicVO> detalhaColl = new LinkedList<>();

    detalhaVO.setProperty("LDTVALOR", parcelaVO.getProperty("VLRDESDOB"));
    detalhaVO.setProperty("LDTCOMPLEMENTO", "Detalhamento só para compor o valor original da parcela.");
    detalhaColl.add(detalhaVO);

    VendaLoteHelper.vincularDetalhamentos(parcelaVO, detalhaColl);
  }

  /**
   * Same single-detail pattern as definirArrasDetalhamentos, with the detail typed by
   * DefinidorFinanc.diferenciada.
   */
  public static void definirDiferenciadaDetalhamentos(final DynamicVO parcelaVO) throws Exception {
    final EntityFacade dwf = EntityFacadeFactoryW.newEntityFacade();
    final DefinidorFinanc modelo = new DefinidorFinanc();

    final DynamicVO detalhaVO = (DynamicVO) dwf.getDefaultValueObjectInstance("TimDetalhamentoLoteamento");
    modelo.diferenciada(detalhaVO);

    final List<DynamicVO> detalhaColl = new LinkedList<>();

    detalhaVO.setProperty("LDTVALOR", parcelaVO.getProperty("VLRDESDOB"));
    detalhaVO.setProperty("LDTCOMPLEMENTO", "Detalhamento só para compor o valor original da parcela.");
    detalhaColl.add(detalhaVO);

    VendaLoteHelper.vincularDetalhamentos(parcelaVO, detalhaColl);
  }

  /**
   * Same single-detail pattern, with the detail typed as commission.
   */
  public static void definirComissaoDetalhamentos(final DynamicVO parcelaVO) throws Exception {
    final EntityFacade dwf = EntityFacadeFactoryW.newEntityFacade();
    final DefinidorFinanc modelo = new DefinidorFinanc();

    final DynamicVO detalhaVO = (DynamicVO) dwf.getDefaultValueObjectInstance("TimDetalhamentoLoteamento");
    modelo.comissao(detalhaVO);

    final List<DynamicVO> detalhaColl = new LinkedList<>();

    detalhaVO.setProperty("LDTVALOR", parcelaVO.getProperty("VLRDESDOB"));
    detalhaVO.setProperty("LDTCOMPLEMENTO", "Detalhamento só para compor o valor original da parcela.");
    detalhaColl.add(detalhaVO);

    VendaLoteHelper.vincularDetalhamentos(parcelaVO, detalhaColl);
  }

  /**
   * Single detail labelled "Entrada", typed by DefinidorFinanc.entrada.
   */
  public static void definirEntradaDetalhamentos(final DynamicVO parcelaVO) throws Exception {
    final EntityFacade dwf = EntityFacadeFactoryW.newEntityFacade();
    final DefinidorFinanc modelo = new DefinidorFinanc();

    final DynamicVO detalhaVO = (DynamicVO) dwf.getDefaultValueObjectInstance("TimDetalhamentoLoteamento");
    modelo.entrada(detalhaVO);

    final List<DynamicVO> detalhaColl = new LinkedList<>();

    detalhaVO.setProperty("LDTVALOR", parcelaVO.getProperty("VLRDESDOB"));
    detalhaVO.setProperty("LDTCOMPLEMENTO", "Entrada");
    detalhaColl.add(detalhaVO);

    VendaLoteHelper.vincularDetalhamentos(parcelaVO, detalhaColl);
  }

  /**
   * Like definirEntradaDetalhamentos, but the detail type comes from ModeloDetalhaHelper, used for
   * renegotiation, instead of DefinidorFinanc.
   */
  public static void definirEntradaRenegSaldoDetalhamentos(final DynamicVO parcelaVO) throws Exception {
    final EntityFacade dwf = EntityFacadeFactoryW.newEntityFacade();
    final ModeloDetalhaHelper modelo = new ModeloDetalhaHelper();

    final DynamicVO detalhaVO = (DynamicVO) dwf.getDefaultValueObjectInstance("TimDetalhamentoLoteamento");
    modelo.entrada(detalhaVO);

    final List<DynamicVO> detalhaColl = new LinkedList<>();

    detalhaVO.setProperty("LDTVALOR", parcelaVO.getProperty("VLRDESDOB"));
    detalhaVO.setProperty("LDTCOMPLEMENTO", "Entrada");
    detalhaColl.add(detalhaVO);

    VendaLoteHelper.vincularDetalhamentos(parcelaVO, detalhaColl);
  }

  /**
   * Single gradient-type detail holding the current VLRDESDOB. The typed default instance serves
   * as a template and is cloned before use.
   */
  public static void definirFinancGradienteDetalhamentos(final DynamicVO parcelaVO) throws Exception {
    final EntityFacade dwf = EntityFacadeFactoryW.newEntityFacade();
    DynamicVO ldtModGradVO = null;
    final DefinidorFinanc modelo = new DefinidorFinanc();

    // Lança Detalhamento Principal
    ldtModGradVO = (DynamicVO) dwf.getDefaultValueObjectInstance("TimDetalhamentoLoteamento");
    modelo.gradiente(ldtModGradVO);

    final List<DynamicVO> detalhaColl = new LinkedList<>();
    final DynamicVO ldtGrad = ldtModGradVO.buildClone();
    ldtGrad.setProperty("LDTVALOR", parcelaVO.getProperty("VLRDESDOB"));
    ldtGrad.setProperty("LDTCOMPLEMENTO", "Valor inicial calculado pela tabela GRADIENTE.");
    detalhaColl.add(ldtGrad);
    VendaLoteHelper.vincularDetalhamentos(parcelaVO, detalhaColl);
  }

  // Gera os detalhamentos de juro e amortização de uma parcela PRICE
  public static void definirFinancPriceDetalhamentos(final DynamicVO parcelaVO, final BigDecimal vlrJuro, final BigDecimal vlrAmort) throws Exception {
    // VLRDESDOB ends up as the net of juro and amortization, not as a value passed in. With a zero
    // rate the juro detail is 0 and is dropped unless timperdetneg is true.
    final EntityFacade dwf = EntityFacadeFactoryW.newEntityFacade();
    DynamicVO ldtModJuroVO = null;
    DynamicVO ldtModAmortVO = null;
    final DefinidorFinanc modelo = new DefinidorFinanc();

    ldtModJuroVO = (DynamicVO) dwf.getDefaultValueObjectInstance("TimDetalhamentoLoteamento");
    modelo.juro(ldtModJuroVO);

    ldtModAmortVO = (DynamicVO) dwf.getDefaultValueObjectInstance("TimDetalhamentoLoteamento");
    modelo.amort(ldtModAmortVO);

    final List<DynamicVO> detalhaColl = new LinkedList<>();
    final DynamicVO ldtJuro = ldtModJuroVO.buildClone();
    ldtJuro.setProperty("LDTVALOR", vlrJuro);
    ldtJuro.setProperty("LDTCOMPLEMENTO", "Juro calculado pela tabela PRICE.");
    final DynamicVO ldtAmort = ldtModAmortVO.buildClone();
    ldtAmort.setProperty("LDTVALOR", vlrAmort);
    ldtAmort.setProperty("LDTCOMPLEMENTO", "Amortização calculado pela tabela PRICE.");

    detalhaColl.add(ldtJuro);
    detalhaColl.add(ldtAmort);

    VendaLoteHelper.vincularDetalhamentos(parcelaVO, detalhaColl);
  }

  /**
   * Links every detail to the installment through LDTPARCELA = NUFIN, so the installment must
   * already have been created and its NUFIN read back into parcelaVO. Returns the created detail
   * entities in input order.
   */
  public static Collection<PersistentLocalEntity> persistirDetalhamentos(final DynamicVO parcelaVO, final Collection<DynamicVO> detalhColl) throws Exception {
    final EntityFacade dwf = EntityFacadeFactoryW.newEntityFacade();
    final Collection<PersistentLocalEntity> resultColl = new ArrayList<>();
    for (final DynamicVO detalhVO : detalhColl) {
      detalhVO.setProperty("LDTPARCELA", parcelaVO.getProperty("NUFIN"));
      resultColl.add(dwf.createEntity("TimDetalhamentoLoteamento", (EntityVO) detalhVO));
    }
    return resultColl;
  }

  /**
   * For each installment, the nested detail collection is taken off the VO before createEntity, so
   * only the Financeiro columns are saved. When details exist, VLRDESDOB is recomputed from them
   * first. The details are saved after the installment using its NUFIN. Installments without
   * details keep their current VLRDESDOB. Only the Financeiro entities are returned.
   */
  public static List<PersistentLocalEntity> persistirParcelas(final Collection<DynamicVO> parcelasColl) throws Exception {
    // Unchecked double cast. Every element must actually be an EntityVO, or the cast inside the
    // loop fails.
    final Collection<EntityVO> parcelas = (Collection<EntityVO>) (Collection) parcelasColl;
    final EntityFacade dwf = EntityFacadeFactoryW.newEntityFacade();

    final List<PersistentLocalEntity> parcelasPLEList = new ArrayList<>();
    for (final EntityVO parcelaEVO : parcelas) {
      final DynamicVO parcelaVO = (DynamicVO) parcelaEVO;

      final Collection<DynamicVO> detalhColl = ((DynamicVO) parcelaEVO).asCollection("TimDetalhamentoLoteamento");
      parcelaVO.setProperty("TimDetalhamentoLoteamento", null);

      // Recalcula o valor líquido
      if ((detalhColl != null) && (detalhColl.size() > 0)) {
        parcelaVO.setProperty("VLRDESDOB", BigDecimalUtil.getRounded(DetalhaLoteamBO.calcularValorLiquido(detalhColl), 2));
      }

      parcelasPLEList.add(dwf.createEntity("Financeiro", (EntityVO) parcelaVO));

      if ((detalhColl != null) && (detalhColl.size() > 0)) {
        VendaLoteHelper.persistirDetalhamentos(parcelaVO, detalhColl);
      }
    }
    return parcelasPLEList;
  }

  /**
   * Every VO must already hold the NUFIN of a persisted installment. DetalhaLoteamBO does the
   * recalculation with the freshly loaded record.
   */
  public static void recalcularPersistirVlrDesdob(final Collection<DynamicVO> parcelasColl) throws Exception {
    final EntityFacadeW dwf = EntityFacadeW.newDWF();
    for (final DynamicVO finVO : parcelasColl) {
      DetalhaLoteamBO.recalcularParcela(finVO.asBigDecimal("NUFIN"), dwf.findByPK("Financeiro", finVO.getProperty("NUFIN")));
    }
  }

  /**
   * Unblocking is all or nothing per contract. While any open receivable with origin "PD" or "PC"
   * exists, nothing changes. Otherwise the matching installments are loaded and saved one by one
   * with TIMBLOQUEADA "N".
   */
  public static void liberarParcelas(final DynamicVO contratoVO) throws Exception {
    final EntityFacadeW dwf = EntityFacadeW.newDWF();
    ResultSetVisitor rset;
    final StringBuilder sqlComDif = new StringBuilder();

    sqlComDif.append(" SELECT COUNT(*) QTD  ");
    sqlComDif.append(" FROM TGFFIN  ");
    sqlComDif.append(" WHERE TIMCONTRATOLTV = ?  ");
    sqlComDif.append(" AND RECDESP = 1  ");
    sqlComDif.append(" AND TIMORIGEM IN ('PD','PC')  ");
    sqlComDif.append(" AND DHBAIXA IS NULL  ");
    rset = Query.execute(sqlComDif.toString(), contratoVO.getProperty("LTVCODIGO"));

    // Só desbloqueia quando não há parcelas diferenciadas em aberto
    if (BigDecimal.ZERO.compareTo((BigDecimal) rset.getFirstValue("QTD")) >= 0) {
      final StringBuilder sqlFinDesbloquear = new StringBuilder();
      sqlFinDesbloquear.append(" SELECT NUFIN ");
      sqlFinDesbloquear.append(" FROM TGFFIN ");
      sqlFinDesbloquear.append(" WHERE RECDESP = 1 ");
      sqlFinDesbloquear.append(" AND DHBAIXA IS NULL ");
      sqlFinDesbloquear.append(" AND TIMCONTRATOLTV = ? ");
      // "FI" and "PI" are unblocked only when their initial due date falls before the day of the
      // contract's next readjustment (LTVPROXREAJUSTE). Open "EN" and "AR" installments are
      // unblocked with no date condition.
      sqlFinDesbloquear.append(" AND ((TIMORIGEM IN('FI','PI') AND DTVENCINIC < TimTruncDay(?)) ");
      sqlFinDesbloquear.append(" \tOR (TIMORIGEM IN ('EN','AR'))) ");
      final List params = new ArrayList<>();
      params.add(contratoVO.getProperty("LTVCODIGO"));
      params.add(contratoVO.getProperty("LTVPROXREAJUSTE"));

      rset = Query.execute(sqlFinDesbloquear.toString(), params.toArray());
      WrapperVO finVO = null;
      for (final BigDecimal nufin : (List<BigDecimal>) rset.getList("NUFIN")) {
        finVO = dwf.findByPK("Financeiro", nufin);
        finVO.setProperty("TIMBLOQUEADA", "N");
        finVO.persist();
      }
    }

  }

  /**
   * Throws on the first installment with a missing field. DTNEG and DTENTSAI share TIM_E00401
   * because parcelaModelo fills both from LTVDATADAVENDA. CODCTABCOINT and CODEMP come from the
   * loteamento's bank account, CODCENCUS from the real estate agency, and CODPARC from the
   * responsible buyer.
   */
  public static void validarParcelas(final Collection<DynamicVO> parcelasColl) throws Exception {
    for (final DynamicVO parcelaVO : parcelasColl) {
      if (parcelaVO.getProperty("DTNEG") == null) {
        throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E00401",
            new MGEModelException(
                "Para gerar parcelas, defina o campo 'Dt. Venda'. Ele é utilizado na definição da Data da Negociação das parcelas."));
      }

      if (parcelaVO.getProperty("DTENTSAI") == null) {
        throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E00401",
            new MGEModelException(
                "Para gerar parcelas, defina o campo 'Dt. Venda'. Ele é utilizado na definição da Data da Negociação das parcelas."));
      }

      if (parcelaVO.getProperty("CODCTABCOINT") == null) {
        throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E00402",
            new MGEModelException(
                "Para gerar parcelas, defina o campo 'Conta cor (parcela)' do Loteamento vinculado ao Lote. Ele é utilizado na definição da Conta Bancária das parcelas."));
      }

      if (parcelaVO.getProperty("CODCENCUS") == null) {
        throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E00403",
            new MGEModelException(
                "Para gerar parcelas, defina o Centro de Resultado para loteamento da Imobiliária. Ele é utilizado na definição do  Centro de Resultado das parcelas"));
      }

      if (parcelaVO.getProperty("CODEMP") == null) {
        throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E00404",
            new MGEModelException(
                "Para gerar parcelas, defina a Empresa da Conta Bancária do Loteamento vinculado ao Lote. Ele é utilizado na definição da Empresa das parcelas "));
      }

      if (parcelaVO.getProperty("CODPARC") == null) {
        throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E00405",
            new MGEModelException(
                "Para gerar parcelas, defina um comprador responsável pelo boleto. Ele é utilizado para definir o Parceiro da parcela."));
      }

    }
  }

  /**
   * Maps the timblocparc parameter to a TIMBLOQUEADA value in inverted form: true yields "N" and
   * false yields "S".
   */
  public static String validarBloqueioParcelas() throws Exception {
    final boolean blocParcelas = MGEParameters.requiredAsBoolean("mge.timlte", "br.com.meldaria.timloteamento.parametro.timblocparc");
    return blocParcelas ? "N" : "S";
  }

}
