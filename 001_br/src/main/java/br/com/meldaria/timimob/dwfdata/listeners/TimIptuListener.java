/*
 * Validates IPTU records and, once one is inserted, creates the rows that split it among
 * properties. Before insert, IPTREFERENCIA is passed through TimTimeUtils.truncYear and the payer
 * fields are checked; before update, only the payer check runs. After insert, inserirImoveis reads
 * IPTTIPO and either links the single property IPTIMOVEL at 100, or links every unit of the
 * building IPTEDIFICIO in proportion to its built area.
 */
package br.com.meldaria.timimob.dwfdata.listeners;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.timimob.model.utils.NumberUtil;
import br.com.meldaria.timimob.model.utils.data.TimTimeUtils;
import br.com.meldaria.timimob.model.utils.jape.EntityFacadeW;
import br.com.meldaria.timimob.model.utils.jape.WrapperVO;
import br.com.meldaria.timimob.model.utils.metadata.EntityMetadata;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class TimIptuListener extends PersistenceEventAdapter {

    private static final long serialVersionUID = 1L;

    @Override
    public void beforeInsert(PersistenceEvent event) throws Exception {
        DynamicVO vo = (DynamicVO) event.getVo();

        // This runs before the record is saved, so the stored reference is the truncYear form of
        // the value that was entered.
        vo.setProperty("IPTREFERENCIA", TimTimeUtils.truncYear(vo.asTimestamp("IPTREFERENCIA")));

        verificarRespPagamento(vo);

    }

    public void beforeUpdate(PersistenceEvent event) throws Exception {
        DynamicVO vo = (DynamicVO) event.getVo();

        verificarRespPagamento(vo);

    }

    @Override
    public void afterInsert(PersistenceEvent event) throws Exception {
        DynamicVO vo = (DynamicVO) event.getVo();

        // Runs after the insert so that the link rows point, through IPTCODIGO, to an IPTU record
        // that is already stored.
        inserirImoveis(vo);

    }

    public void verificarRespPagamento(DynamicVO vo) throws Exception {
        EntityMetadata meta = new EntityMetadata("TimIptu");

        // IPTRECEBEDE and IPTREPASSAPARA must differ; the message shows their labels from the
        // TimIptu metadata, joined by "', '".
        if (vo.asString("IPTREPASSAPARA").equals(vo.asString("IPTRECEBEDE")))
            throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01297",
                    new MGEModelException("Não é possível inserir uma conta de IPTU com os campos '" + meta.getFieldLabelList("IPTRECEBEDE, IPTREPASSAPARA", "', '") + "' iguais."));
    }

    public void inserirImoveis(DynamicVO vo) throws Exception {
        EntityFacadeW dwf = EntityFacadeW.newDWF();

        if ("IM".equals(vo.asString("IPTTIPO"))) {
            DynamicVO imovelIptuVO = dwf.newVO("TimIptuImovel");
            imovelIptuVO.setProperty("IVIIPTU", vo.asBigDecimal("IPTCODIGO"));
            imovelIptuVO.setProperty("IVIIMOVEL", vo.asBigDecimal("IPTIMOVEL"));
            imovelIptuVO.setProperty("IVIPERCENTUAL", new BigDecimal(100));

            dwf.createEntity("TimIptuImovel", imovelIptuVO);

        } else if ("ED".equals(vo.asString("IPTTIPO"))) {

            // Every property whose IMVEDIFICIO is this building gets a link; when no property
            // matches, the loop creates nothing.
            FinderWrapper finderImoveis = new FinderWrapper("TimImovel", "this.IMVEDIFICIO = ? ", vo.asBigDecimal("IPTEDIFICIO"));
            List<WrapperVO> imoveisColl = new ArrayList<WrapperVO>(dwf.findByDynamicFinder(finderImoveis));

            WrapperVO edificioVO = dwf.findByPK("TimEdificioGaleria", vo.asBigDecimal("IPTEDIFICIO"));
            BigDecimal areaTotal = edificioVO.asBigDecimalOrZero("EDGIFEAREACONSTRUIDA");
            // A zero building area only matters with two or more units, because a single unit
            // never reaches the division and takes the whole remainder.
            if (imoveisColl.size() > 1 && NumberUtil.igualZero(areaTotal))
                throw new MGEModelException("A área construída do edifício/galeria " + vo.asBigDecimal("IPTEDIFICIO") + " não foi preenchida, revise seu cadastro.");
            BigDecimal resto = BigDecimalUtil.CEM_VALUE;

            for (int i = 0; i < imoveisColl.size(); i++) {
                WrapperVO imovelVO = imoveisColl.get(i);

                BigDecimal areaImovel = imovelVO.asBigDecimalOrZero("IMVIFEAREACONSTRUIDA");
                if (NumberUtil.igualZero(areaImovel))
                    throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01299",
                            new MGEModelException("A área construída do imóvel " + imovelVO.asBigDecimal("IMVCODIGO") + " não foi preenchida, revise seu cadastro."));

                // O último imóvel recebe o restante, para que a soma feche em 100%
                BigDecimal perc;
                // Units other than the last get area × CEM_VALUE ÷ areaTotal at scale 3 with
                // rounding mode 3 (ROUND_FLOOR), and resto drops by each share. For three units of
                // area 1 in a building of area 3, with CEM_VALUE 100, the shares are 33.333,
                // 33.333 and 33.334.
                if (i < (imoveisColl.size() - 1)) {
                    perc = areaImovel.multiply(BigDecimalUtil.CEM_VALUE).divide(areaTotal, 3, 3);
                    resto = resto.subtract(perc);

                } else {
                    perc = resto;

                }

                DynamicVO imovelIptuVO = dwf.newVO("TimIptuImovel");
                imovelIptuVO.setProperty("IVIIPTU", vo.asBigDecimal("IPTCODIGO"));
                imovelIptuVO.setProperty("IVIIMOVEL", imovelVO.asBigDecimal("IMVCODIGO"));
                imovelIptuVO.setProperty("IVIPERCENTUAL", perc);

                dwf.createEntity("TimIptuImovel", imovelIptuVO);

            }

        } else {
            // Any IPTTIPO other than IM or ED, including null, ends here with TIM_E01298.
            throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01298",
                    new MGEModelException("Selecione um Imóvel ou Edifício/Galeria para continuar."));

        }

    }

}
