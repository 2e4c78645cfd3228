/*
 * Runs thumbnail generation through AutorizacaoEnvioFotosHelper for each PedidoPorEvento listed in
 * a request, one record at a time. It stores each record's returned photo count in TIMQTDFOTOS. A
 * first pass builds a ParceiroInfo per record from its folder and the property description. A
 * second pass walks the same list in the same order and pairs each record with its info.
 */
package br.com.meldaria.timimob.model.fotos;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.timimob.model.utils.EntityFacadeFactoryW;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;

public class ThumbnailsManager {

	public static ThumbGeneratorProgress getProgress() throws Exception {
		return AutorizacaoEnvioFotosHelper.getThumbGeneratorProgress();
	}

	/**
	 * Returns the warnings gathered from the helper, with "parceiro" replaced by "imóvel". The
	 * helper's messages are cleared after each record, so none is reported twice.
	 */
	public Collection<String> gerarThumbnails(PedidoPorEvento pedidosPorEvento) throws Exception {
		Collection<String> avisos = new LinkedList();

		boolean recriarThumbnail = pedidosPorEvento.isRecriarThumbnails();

		Collection<ParceiroInfo> thumbsInfoList = new ArrayList();
		BigDecimal nupev = null;
		EntityFacade dwfEntityFacade = EntityFacadeFactoryW.newEntityFacade();

		BigDecimal codImv = pedidosPorEvento.getImvCodigo();
		DynamicVO imovelVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TimImovel", codImv);
		for (BigDecimal n : pedidosPorEvento.getPedidos()) {
			nupev = n;

			DynamicVO pedidoPorEventoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("PedidoPorEvento",
					nupev);

			ParceiroInfo info = new ParceiroInfo();
			info.pasta = pedidoPorEventoVO.asString("CAMINHOPASTA");

			String descrImovel = imovelVO.asString("IMVDESCRICAO");
			// Every info gets the same property description, or "Sem descrição" when it is empty.
			info.nomeParceiro = StringUtils.isEmpty(descrImovel) ? "Sem descrição" : descrImovel;

			thumbsInfoList.add(info);
		}

		AutorizacaoEnvioFotosHelper helper = new AutorizacaoEnvioFotosHelper();
		helper.setRecriarThumbnail(recriarThumbnail);

		// The iterator stays in step with the loop below because both walk getPedidos in the same
		// order and the list has one info per record.
		Iterator<ParceiroInfo> infoIt = thumbsInfoList.iterator();
		for (BigDecimal n : pedidosPorEvento.getPedidos()) {
			Collection<ParceiroInfo> pastaPedido = new ArrayList();
			pastaPedido.add(infoIt.next());
			// A single-element collection limits each call to one record's folder, so the returned
			// count belongs to that record.
			int qtdFotos = helper.gerarThumbnails(pastaPedido);
			if (!helper.getMensagens().isEmpty()) {
				Collection<String> mensagens = helper.getMensagens();
				for (String mensagem : mensagens) {
					// Substitui 'parceiro' por imóvel
					mensagem = mensagem.replaceAll("parceiro", "imóvel");
					avisos.add(mensagem);
				}

				mensagens.clear();
			}

			final BigDecimal nupevFinal = n;

			PersistentLocalEntity pevEntity = dwfEntityFacade.findEntityByPrimaryKey("PedidoPorEvento", new Object[] { nupevFinal });
			DynamicVO pevVO = (DynamicVO) pevEntity.getValueObject();
			pevVO.setProperty("TIMQTDFOTOS", new BigDecimal(qtdFotos));

			// Writing the changed value object back to the entity saves the count.
			pevEntity.setValueObject((EntityVO) pevVO);
		}

		return avisos;
	}

}
