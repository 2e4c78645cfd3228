/*
 * Builds and queries two on-disk Lucene indexes under one base directory read from a required
 * parameter: a full-text index of records keyed on a description field, and an infix suggestion
 * index derived from it. indexar must run before the other calls; it rewrites the search index
 * from the given maps, then rebuilds the suggester by reading every description back out of that
 * index. pesquisar parses a query against the description field and returns each hit's stored
 * fields as a map, while sugerir returns up to ten description completions. Each call opens and
 * closes its own directories, so the only state kept between calls is the paths.
 */
package br.com.meldaria.timimob.model.imoveis.indexados;

import br.com.meldaria.timimob.model.utils.MGEParameters;

import java.io.File;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.lucene.analysis.br.BrazilianAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StoredField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.IndexableField;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.search.suggest.DocumentDictionary;
import org.apache.lucene.search.suggest.InputIterator;
import org.apache.lucene.search.suggest.Lookup;
import org.apache.lucene.search.suggest.analyzing.AnalyzingInfixSuggester;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.BytesRef;

public class SearchHelper implements ISearchHelper {
	private String indexSearchDir;
	private String indexSuggestDir;
	private String searchField;

	/**
	 * Both index paths derive from the one base value, e.g. a base of "/data/idx" gives
	 * "/data/idx/searchDir" and "/data/idx/suggestDir".
	 */
	public SearchHelper() throws Exception {
		String indexDir = MGEParameters.requiredAsString("mge.tim",
				"br.com.meldaria.timimob.parametro.timdirindeximv");
		indexSearchDir = indexDir + "/searchDir";
		indexSuggestDir = indexDir + "/suggestDir";
		searchField = "IMVDESCRICAO";
	}

	/**
	 * Every input map must hold searchField: it is the only analyzed, searchable field, while
	 * every other entry is stored only, so it comes back in results but cannot be matched by a
	 * query.
	 */
	private void indexarSearch(List<Map<String, String>> documents) throws Exception {
		System.out.println("INDEXANDO!");
		Directory indexDirectory = FSDirectory.open(Paths.get(indexSearchDir));
		IndexWriterConfig indexConfig = new IndexWriterConfig(new BrazilianAnalyzer());
		IndexWriter writer = new IndexWriter(indexDirectory, indexConfig);
		try {
			writer.deleteAll();// limpa indices anteriores
			Document doc = null;
			for (Map<String, String> document : documents) {
				doc = new Document();
				doc.add(new TextField(searchField, document.get(searchField), Field.Store.YES));
				// Copying keeps the caller's map unchanged while the description is removed, so
				// the description is not also stored a second time.
				document = new HashMap<>(document);
				document.remove(searchField);
				for (Map.Entry<String, String> entry : document.entrySet()) {
					doc.add(new StoredField(entry.getKey(), entry.getValue()));
				}
				writer.addDocument(doc);
			}
			writer.commit();
			writer.flush();
			writer.close();
		} finally {
			writer.rollback(); // após um erro, libera o índice sem gravá-lo pela metade (já fechado, não faz nada)
			indexDirectory.close();
		}
		System.out.println("INDEXAÇÃO CONCLUIDA!");
	}

	private void indexarSuggestion() throws Exception {
		System.out.println("INICIANDO SUGESTÃO");
		File fileSuggestDir = new File(indexSuggestDir);
		fileSuggestDir.delete();
		fileSuggestDir.mkdirs();
		Directory searchDirectory = FSDirectory.open(Paths.get(indexSearchDir));
		Directory suggestDirectory = FSDirectory.open(Paths.get(indexSuggestDir));
		IndexReader indexReader = DirectoryReader.open(searchDirectory);
		// No weight field is given, so each description enters the suggester with weight 0 and no
		// payload.
		DocumentDictionary documentDictionary = new DocumentDictionary(indexReader, searchField, null);
		AnalyzingInfixSuggester suggester = new AnalyzingInfixSuggester(suggestDirectory, new BrazilianAnalyzer());
		InputIterator docRefIter = documentDictionary.getEntryIterator();
		BytesRef docRef = null;
		// The suggester keys entries by their text, so identical descriptions from different
		// records collapse into one suggestion.
		while ((docRef = docRefIter.next()) != null) {
			suggester.update(docRef, null, 0L, null);
		}
		suggester.commit();
		suggester.refresh();
		suggester.close();
		indexReader.close();
		searchDirectory.close();
		suggestDirectory.close();
		System.out.println("FINALIZANDO SUGESTÃO");
	}

	@Override
	public void indexar(List<Map<String, String>> documents) throws Exception {
		indexarSearch(documents);
		indexarSuggestion();
	}

	@Override
	public List<Map<String, String>> pesquisar(String searchQuery) throws Exception {
		System.out.println("REALIZANDO BUSCA!");
		System.out.println("BUSCANDO: \"" + searchQuery + "\"");
		Directory indexDirectory = FSDirectory.open(Paths.get(indexSearchDir));
		IndexReader indexReader = DirectoryReader.open(indexDirectory);
		IndexSearcher indexSearcher = new IndexSearcher(indexReader);
		QueryParser queryParser = new QueryParser(searchField, new BrazilianAnalyzer());
		Query query = queryParser.parse(searchQuery);
		// At most LuceneConstants.MAX_SEARCH hits come back, best score first, although totalHits
		// can report more.
		TopDocs topDocs = indexSearcher.search(query, LuceneConstants.MAX_SEARCH);
		System.out.println("QTD RESULTADOS:" + topDocs.totalHits);
		List<Document> documents = new ArrayList<>();
		for (ScoreDoc scoreDoc : topDocs.scoreDocs) {
			// Stored documents are loaded here because they cannot be read once the reader is
			// closed below.
			documents.add(indexSearcher.doc(scoreDoc.doc));
		}
		indexReader.close();
		indexDirectory.close();
		System.out.println("BUSCA CONCLUIDA!");

		List<Map<String, String>> results = new ArrayList<>();
		Map<String, String> result = null;
		// Each result map holds the description plus every stored field; if one name occurs twice
		// in a document, the later value wins.
		for (Document document : documents) {
			result = new HashMap<>();
			for (IndexableField field : document.getFields()) {
				result.put(field.name(), field.stringValue());
			}
			results.add(result);
		}

		return results;
	}

	@Override
	public List<String> sugerir(String keyword) throws Exception {
		System.out.println("INICIANDO SUGESTÃO");
		Directory suggestDirectory = FSDirectory.open(Paths.get(indexSuggestDir));
		AnalyzingInfixSuggester suggester = new AnalyzingInfixSuggester(suggestDirectory, new BrazilianAnalyzer());
		// Returns at most 10 matches; with allTermsRequired false, a description matching any term
		// of the keyword qualifies, and highlighting is off, so the keys come back as plain
		// description text.
		List<Lookup.LookupResult> results = suggester.lookup(keyword, 10, false, false);
		System.out.println("QTD RESULTADOS:" + results.size());
		List<String> keys = new ArrayList<String>();
		for (Lookup.LookupResult result : results) {
			System.out.print("[[" + result.key + "]] ");
			// Payload is always null here, since every entry was added without one.
			System.out.println(result.payload);
			keys.add(result.key.toString());
		}
		suggester.close();
		suggestDirectory.close();
		System.out.println("FINALIZANDO SUGESTÃO");
		return keys;
	}
}
