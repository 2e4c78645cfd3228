// Stand-in for the ERP host's temporary-files cleaner (not the real product): keeps the session files handed to
// the client (reports to download) and drops the content of those older than their time to live.
package br.com.meldaria.modelcore.facades;

import com.meldaria.util.SessionFile;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class LimpadorArquivosTemporariosJobBean {

	public static class TempFileUtil {
		/** How long a temporary file is kept: one hour. */
		public static final long TEMPO_VIDA_MS = 60L * 60L * 1000L;

		private static final Map<String, SessionFile> ARQUIVOS = new LinkedHashMap<String, SessionFile>();
		private static final Map<String, Long> CRIACAO = new LinkedHashMap<String, Long>();

		/** Registers a temporary file under its session key, and clears the files whose time is over. */
		public static synchronized void addFile(String chave, SessionFile arquivo) {
			long agora = System.currentTimeMillis();
			for (Iterator<Map.Entry<String, Long>> it = CRIACAO.entrySet().iterator(); it.hasNext();) {
				Map.Entry<String, Long> e = it.next();
				if (agora - e.getValue() > TEMPO_VIDA_MS) {
					SessionFile velho = ARQUIVOS.remove(e.getKey());
					if (velho != null)
						velho.delete();
					it.remove();
				}
			}
			ARQUIVOS.put(chave, arquivo);
			CRIACAO.put(chave, agora);
		}
	}
}
