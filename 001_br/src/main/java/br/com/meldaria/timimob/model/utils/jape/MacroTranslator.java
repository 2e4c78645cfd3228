package br.com.meldaria.timimob.model.utils.jape;

import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MacroTranslator
{
	private static Pattern pTimTruncDay = Pattern.compile("\\bTimTruncDay(\\s+)?\\(",Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	private static Pattern pTimTruncMonth = Pattern.compile("\\bTimTruncMonth(\\s+)?\\(",Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	private static Pattern pTimTruncYear = Pattern.compile("\\bTimTruncYear(\\s+)?\\(",Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	private static Pattern pTimToCharDay = Pattern.compile("\\bTimToCharDay(\\s+)?\\(",Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	private static Pattern pTimToCharDate = Pattern.compile("\\bTimToCharDate(\\s+)?\\(",Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	private static Pattern pTimToCharDateTime = Pattern.compile("\\bTimToCharDateTime(\\s+)?\\(",Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	private static Pattern pTimToCharInteger = Pattern.compile("\\bTimToCharInteger(\\s+)?\\(",Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	private static Pattern pTimToCharCurrency = Pattern.compile("\\bTimToCharCurrency(\\s+)?\\(",Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	private static Pattern pTimToInteger = Pattern.compile("\\bTimToInteger(\\s+)?\\(",Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	private static Pattern pTimToDate = Pattern.compile("\\bTimToDate(\\s+)?\\(",Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	private static Pattern pTimToDateTime = Pattern.compile("\\bTimToDateTime(\\s+)?\\(",Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	private static Pattern pTimDay = Pattern.compile("\\bTimDay(\\s+)?\\(",Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	private static Pattern pTimMonth = Pattern.compile("\\bTimMonth(\\s+)?\\(",Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	private static Pattern pTimYear = Pattern.compile("\\bTimYear(\\s+)?\\(",Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	private static Pattern pTimMonthExt = Pattern.compile("\\bTimMonthExt(\\s+)?\\(",Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	private static Pattern pTimTrim   = Pattern.compile("\\bTimTrim(\\s+)?\\(",Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	private static Pattern pPipe   = Pattern.compile("\\|\\s*\\|",Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	private static Pattern pLength = Pattern.compile("\\bLength(\\s+)?\\(",Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	private static Pattern pSubStr = Pattern.compile("\\bSubstr(\\s+)?\\(",Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	private static Pattern pNvl    = Pattern.compile("\\bNvl(\\s+)?\\(",Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	private static Pattern pSysdate = Pattern.compile("\\bSysdate",Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	private static Pattern pAddMonths = Pattern.compile("\\bAdd_Months(\\s+)?\\(",Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	private static Pattern pLastDay = Pattern.compile("\\bLast_Day(\\s+)?\\(",Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	private static Pattern pChr    = Pattern.compile("\\bChr(\\s+)?\\(",Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	// 0 = Oracle, 1 = SQL Server
	private int dialect = EntityFacadeFactory.getDWFFacade().getDSDescriptor().getDialect();


	public MacroTranslator() throws Exception {

	}

	/**
	 * Define um dialeto diferente do obtido da fonte de dados padrão.
	 * @param dialect Dialeto do banco de dados.
	 */
	public void setDialect(int dialect)
	{
		// Any value other than 0 or 1 turns translateAux into a no-op.
		this.dialect = dialect;
	}

	/**
	 * Obtém a primeira sequência entre parênteses, a partir do índice informado, considerando parênteses aninhados.
	 * @param source Buffer contendo a instrução.
	 * @param startIdx Índice, zero-based, no qual a procura deve iniciar.
	 * @return Região cujo início é o índice do parêntese de abertura e cujo fim é o índice seguinte ao parêntese de
	 * fechamento correspondente. Caso não seja encontrada ou os parênteses estejam desbalanceados, o retorno
	 * será nulo.
	 */
	private Region getFirstEnclosingRegion(StringBuilder source, int startIdx)
	{
		// Closing parentheses met before the first opening one are skipped. Callers pass the
		// macro's start, so the first '(' found is the one the pattern ended on.
		int idx = startIdx;
		char open = '(';
		char close = ')';
		char current;
		int count = 0;
		int start = -1;

		while (idx < source.length())
		{
			current = source.charAt(idx);

			if (current == open || current == close)
			{
				if (current == open)
				{
					if (start == -1) start = idx;

					count++;
				}
				else if (start > -1)
				{
					count--;
					if (count == 0) return new Region(start, idx + 1);
				}
			}

			idx++;
		}

		return null;
	}


	/**
	 * Rewrites each call as before + arguments + after, replacing the text from the macro name
	 * through its closing parenthesis. Scanning resumes at the start of the rewritten text, so
	 * macros nested in the arguments, such as TimTruncDay(TimTruncDay(d)), are translated too. For
	 * the same reason the replacement must never match pFuncDef, or the loop never ends.
	 * Unbalanced parentheses throw with sql already partly rewritten.
	 */
	private void replaceAllFun(StringBuilder sql, Pattern pFuncDef, String before, String after) {

		String arguments;
		Region argumentsRegion;
		Region fullDefRegion;
		Matcher matcher = pFuncDef.matcher(sql);
		while (matcher.find()) {
			argumentsRegion = getFirstEnclosingRegion(sql, matcher.start());
			if (argumentsRegion == null) {
				String message = String.format("Não foi possível traduzir a macro de padrão "
						+ "\"%s\". Parênteses estão desbalanceados.", pFuncDef.pattern());
				throw (RuntimeException) SKError.registry(TSLevel.ERROR, "TIM_E00919", new RuntimeException(message));
			}
			argumentsRegion.inclusive(1);
			arguments = sql.substring(argumentsRegion.getStart(), argumentsRegion.getEnd());
			argumentsRegion.exclusive(1);
			fullDefRegion = new Region(matcher.start(), argumentsRegion.getEnd());
			sql.replace(fullDefRegion.getStart(), fullDefRegion.getEnd(), before + arguments + after);
			// The matcher keeps the bounds of the text as it was, so the region must be reset to
			// the new length after each replace.
			matcher.region(matcher.start(), sql.length());
		}

	}

	private void replaceAll(StringBuilder sql, Pattern pFuncDef, String replacement) {

		Matcher matcher = pFuncDef.matcher(sql);
		while (matcher.find()) {
			sql.replace(matcher.start(), matcher.end(), replacement);
			// Restarting at the match start rescans the replacement, so it must never match
			// pFuncDef itself; CHAR( does not match \bChr\(.
			matcher.region(matcher.start(), sql.length());
		}
	}

	private void mTruncDay(StringBuilder sql) throws Exception
	{
		// On SQL Server, converting to dd/mm/yyyy text (style 103) and back drops the time of day.
		if (dialect == 1) replaceAllFun(sql,pTimTruncDay, "CONVERT(DATETIME,CONVERT(VARCHAR,", ",103),103)");
		else if (dialect == 0) replaceAll(sql,pTimTruncDay, "TRUNC(");
	}

	private void mTruncMonth(StringBuilder sql) throws Exception
	{
		// On SQL Server, style 103 renders dd/mm/yyyy; SUBSTRING from position 4 keeps mm/yyyy,
		// and the '01/' prefix yields the first day of the month.
		if (dialect == 1) replaceAllFun(sql,pTimTruncMonth, "CONVERT(DATETIME,'01/'+SUBSTRING(CONVERT(VARCHAR,", ",103),4,11),103)");
		else if (dialect == 0) replaceAllFun(sql,pTimTruncMonth, "TRUNC(", ",'MM')");
	}

	private void mTruncYear(StringBuilder sql) throws Exception
	{
		// On SQL Server, '01/01/' plus the year, read back as style 103, gives January 1st.
		if (dialect == 1) replaceAllFun(sql,pTimTruncYear, "CONVERT(DATETIME,'01/01/'+CONVERT(VARCHAR,DATEPART(YEAR,", ")),103)");
		else if (dialect == 0) replaceAllFun(sql,pTimTruncYear, "TRUNC(", ",'YYYY')");
	}

	private void mToCharDay(StringBuilder sql) throws Exception
	{
		if (dialect == 1) replaceAllFun(sql,pTimToCharDay, "CONVERT(VARCHAR,DATEPART(DAY,", "))");
		else if (dialect == 0) replaceAllFun(sql,pTimToCharDay, "TO_CHAR(", ",'DD')");
	}

	private void mToCharDate(StringBuilder sql) throws Exception
	{
		if (dialect == 1) replaceAllFun(sql,pTimToCharDate, "CONVERT(VARCHAR,", ",103)");
		else if (dialect == 0) replaceAllFun(sql,pTimToCharDate, "TO_CHAR(", ",'DD/MM/YYYY')");
	}

	private void mToCharDateTime(StringBuilder sql) throws Exception
	{
		if (dialect == 1) replaceAll(sql,pTimToCharDateTime, "MELDARIA.TIM_TOCHARDATETIME(");
		else if (dialect == 0) replaceAllFun(sql,pTimToCharDateTime, "TO_CHAR(", ",'DD/MM/YYYY HH24:MI:SS')");
	}

	private void mToCharInteger(StringBuilder sql) throws Exception
	{
		if (dialect == 1) replaceAllFun(sql,pTimToCharInteger, "CONVERT(VARCHAR,", ")");
		else if (dialect == 0) replaceAll(sql,pTimToCharInteger, "TO_CHAR(");
	}

	private void mToCharCurrency(StringBuilder sql) throws Exception
	{
		// On SQL Server, style 1 on MONEY gives 1,234.56; the three REPLACEs swap the separators
		// through the [X] placeholder, giving 1.234,56.
		if (dialect == 1) replaceAllFun(sql,pTimToCharCurrency, "REPLACE(REPLACE(REPLACE(CONVERT(VARCHAR,CONVERT(MONEY,", "),1),'.','[X]'),',','.'),'[X]',',')");
		else if (dialect == 0) replaceAllFun(sql,pTimToCharCurrency, "TO_CHAR(", ",'FM999G999G999G990D00')");
	}

	private void mToInteger(StringBuilder sql) throws Exception
	{
		if (dialect == 1) replaceAll(sql,pTimToInteger, "CONVERT(INT,");
		else if (dialect == 0) replaceAll(sql,pTimToInteger, "TO_NUMBER(");
	}

	private void mToDate(StringBuilder sql) throws Exception
	{
		if (dialect == 1) replaceAllFun(sql,pTimToDate, "CONVERT(DATETIME,", ",103)");
		else if (dialect == 0) replaceAll(sql,pTimToDate, "TO_DATE(");
	}

	private void mToDateTime(StringBuilder sql) throws Exception
	{
		if (dialect == 1) replaceAllFun(sql,pTimToDateTime, "CONVERT(DATETIME,", ",103)");
		else if (dialect == 0) replaceAllFun(sql,pTimToDateTime, "TO_DATE(", ",'DD/MM/YYYY HH24:MI:SS')");
	}

	private void mMonth(StringBuilder sql) throws Exception
	{
		if (dialect == 1) replaceAll(sql,pTimMonth, "DATEPART(MONTH,");
		else if (dialect == 0) replaceAllFun(sql,pTimMonth, "TO_NUMBER(TO_CHAR(", ",'MM'))");
	}

	private void mYear(StringBuilder sql) throws Exception
	{
		if (dialect == 1) replaceAll(sql,pTimYear, "DATEPART(YEAR,");
		else if (dialect == 0) replaceAllFun(sql,pTimYear, "TO_NUMBER(TO_CHAR(", ",'YYYY'))");
	}

	private void mDay(StringBuilder sql) throws Exception
	{
		if (dialect == 1) replaceAll(sql,pTimDay, "DATEPART(DAY,");
		else if (dialect == 0) replaceAllFun(sql,pTimDay, "TO_NUMBER(TO_CHAR(", ",'DD'))");
	}

	private void mMonthExt(StringBuilder sql) throws Exception
	{
		if (dialect == 1) replaceAll(sql,pTimMonthExt, "MELDARIA.TIM_MONTHEXT(");
		else if (dialect == 0) replaceAll(sql, pTimMonthExt, "TIM_MONTHEXT(");

	}

	private void mTrim(StringBuilder sql) throws Exception
	{
		if (dialect == 1) replaceAllFun(sql, pTimTrim, "LTRIM(RTRIM(", "))");
		else if (dialect == 0) replaceAll(sql,pTimTrim, "TRIM(");
	}

	/**
	 * These and the following macros are Oracle's own syntax, so only dialect 1 rewrites them. Two
	 * bars with whitespace between them also become '+'.
	 */
	private void mPipe(StringBuilder sql) throws Exception
	{
		if (dialect == 1) replaceAll(sql,pPipe, "+");
	}

	private void mAddMonths(StringBuilder sql) throws Exception
	{
		if (dialect == 1) replaceAll(sql,pAddMonths, "MELDARIA.TIM_ADDMONTHS(");
	}

	private void mLastDay(StringBuilder sql) throws Exception
	{
		if (dialect == 1) replaceAll(sql,pLastDay, "MELDARIA.TIM_LASTDAY(");
	}

	private void mLength(StringBuilder sql) throws Exception
	{
		if (dialect == 1) replaceAll(sql,pLength, "LEN(");
	}

	private void mChr(StringBuilder sql) throws Exception
	{
		if (dialect == 1) replaceAll(sql,pChr, "CHAR(");
	}

	private void mSubStr(StringBuilder sql) throws Exception
	{
		if (dialect == 1) replaceAll(sql,pSubStr, "SUBSTRING(");
	}

	private void mNvl(StringBuilder sql) throws Exception
	{
		if (dialect == 1) replaceAll(sql,pNvl, "ISNULL(");
	}

	private void mSysdate(StringBuilder sql) throws Exception
	{
		if (dialect == 1) replaceAll(sql,pSysdate, "GETDATE()");
	}

	public StringBuilder translateAux(StringBuilder sql) throws Exception
	{

		// Only 0 and 1 are translated; any other dialect returns the input untouched, before even
		// the null check.
		if (dialect != 0 && dialect != 1) return sql;

		if (sql == null || sql.length() == 0) return sql;

		Map tokens = null;

		// Quoted literals are swapped for ${S<n>} tokens before any rewrite. Macro names, pipes
		// and parentheses inside literals are therefore never translated or counted when balancing
		// parentheses. rollbackTokens puts the literals back last.
		tokens = removeTokens(sql, "''", "S");

		// Each later rewrite also scans text produced by earlier ones. No replacement string
		// matches a later pattern (for example, SUBSTRING( from the TimTruncMonth rewrite does not
		// match \bSubstr\(), so the order is free only while that holds.
		mPipe(sql);
		mTruncDay(sql);
		mTruncMonth(sql);
		mTruncYear(sql);
		mToCharDay(sql);
		mToCharDate(sql);
		mToCharDateTime(sql);
		mToCharInteger(sql);
		mToCharCurrency(sql);
		mToInteger(sql);
		mToDate(sql);
		mToDateTime(sql);
		mMonthExt(sql);
		mMonth(sql);
		mYear(sql);
		mDay(sql);
		mTrim(sql);

		mAddMonths(sql);
		mLastDay(sql);

		mLength(sql);
		mSubStr(sql);
		mNvl(sql);
		mSysdate(sql);
		mChr(sql);

		//Restaura os literais substituídos pelos tokens.
		rollbackTokens(sql, tokens, "S");

		return sql;
	}


	/**
	 * Converte as chamadas a macros do banco de dados presentes na instrução SQL passada como parâmetro, para o
	 * dialeto do banco de dados em uso.
	 * <p>
	 * @param buffer Buffer contendo a instrução SQL com a definição de macros; recebe a instrução traduzida.
	 * @return O próprio buffer, contendo a instrução SQL traduzida. Caso o método receba um buffer
	 * vazio ou nulo, ele será devolvido sem sofrer alterações.
	 */
	public static StringBuffer translate(StringBuffer buffer) throws Exception
	{

		if (buffer == null || buffer.length() == 0) return buffer;

		// Holding the buffer's monitor blocks its synchronized methods in other threads during the
		// copy, translation and write-back. Work happens on a copy, so a failure leaves the buffer
		// unchanged.
		synchronized (buffer)
		{
			MacroTranslator trans = new MacroTranslator();
			StringBuilder builder = new StringBuilder(buffer);
			trans.translateAux(builder);
			buffer.setLength(0);
			buffer.append(builder);
		}

		return buffer;
	}


	/**
	 * Translates in place and returns the same builder. A failure part-way can leave it partly
	 * rewritten and still holding literal tokens.
	 */
	public static StringBuilder translate(StringBuilder build) throws Exception
	{

		if (build == null || build.length() == 0) return build;

		MacroTranslator trans = new MacroTranslator();
		return trans.translateAux(build);
	}


	public static String translate(String sql) throws Exception
	{

		if (sql == null || sql.length() == 0) return sql;

		MacroTranslator trans = new MacroTranslator();
		return trans.translateAux(new StringBuilder(sql)).toString();
	}

	/**
	 * Substitui todas as strings delimitadas pelo token ${tokenId<índice>}, guardando no Map o conteúdo
	 * original de cada token.
	 * </p>
	 * Algumas considerações:<br/>
	 * <ul>
	 * <li>Irá extrair somente strings dentro dos delimitadores informados;</li>
	 * <li>Lançará um erro apenas quando uma string ficar aberta até o fim da instrução (delimitador desbalanceado);</li>
	 * <li>O delimitador final não poderá aparecer no meio da String, mesmo que com o separador
	 * de escape de aspas.</li>
	 * <li>Devido ao ponto anterior, este método não se indica para o uso com SQL que aceite como separador
	 * de escape duas aspas simples juntas ('') no meio da String.</li>
	 * </ul>
	 * </p>
	 * @param inputBuffer Buffer contendo a instrução; recebe a instrução com os tokens.
	 * @param delimeters Pares de delimitadores, cada par formado pelo caractere de entrada seguido do caractere de saída,
	 * como por exemplo '' para aspas simples. O tamanho deve ser par.
	 * @param tokenId Prefixo utilizado para o nome do token da string. Por exemplo, S gera tokens ${S<índice>}.
	 * @return Map contendo, na chave, o nome do token, e no valor a string substituída pelo token no buffer.
	 */

	private Map removeTokens(StringBuilder inputBuffer, String delimeters, String tokenId)
	{
		// Literals become ${S0}, ${S1}, ... in order of appearance. With equal delimiters, any
		// quote inside a literal closes it. So 'it''s' becomes ${S0}${S1}, holding 'it' and 's',
		// and rollbackTokens rejoins them into the same text.
		Map literals = new TreeMap();
		StringBuilder currentString = new StringBuilder();
		StringBuilder workBuffer = new StringBuilder();
		boolean isInsideString = false;
		char stringDelimeter = 0;
		char currChar = 0;
		String token;
		// inOutEquals == true indica que delimitador de in e out é o mesmo, regra padrão
		boolean inOutEquals = false;

		if (delimeters.length() % 2 > 0)
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "TIM_E01175", new IllegalArgumentException("removeTokens com largura de delimitador inválida."));

		byte[] delimeterBytes = delimeters.getBytes();
		int delimeterSize = delimeterBytes.length / 2;
		int i, arrayIdx = 0;
		byte[] enterDelimeter = new byte[delimeterSize];
		byte[] exitDelimeter = new byte[delimeterSize];

		// Separa os pares em delimitadores de entrada e de saída
		for (i = 0; i < delimeterSize; i++)
		{
			enterDelimeter[i] = delimeterBytes[arrayIdx++];
			exitDelimeter[i] = delimeterBytes[arrayIdx++];
		}

		String inDelimeter = new String(enterDelimeter);
		String outDelimeter = new String(exitDelimeter);
		int delimeterIndex = 0;

		char[] chars = inputBuffer.toString().toCharArray();

		int size = chars.length;

		int stringCount = 0;
		for (i = 0; i < size; i++)
		{
			currChar = chars[i];
			if (isInsideString)
			{
				// Dentro da string
				char previousChar;
				previousChar = i > 0 ? chars[i - 1] : 0;
				char nextChar;
				nextChar = (i < size - 1) ? chars[i + 1] : 0;
				char currentChar = chars[i];

				if ((stringDelimeter == currChar) && (inOutEquals ? (previousChar != stringDelimeter && nextChar != stringDelimeter) || (currentChar == stringDelimeter) : true))
				{
					// Fim da String
					currentString.append(currChar);
					isInsideString = false;
					stringDelimeter = 0;

					token = "${" + tokenId + stringCount + '}';
					workBuffer.append(token);
					literals.put(token, currentString.toString());
					currentString.setLength(0);
					stringCount++;
				}
				else
				{
					// Continua acumulando a string
					currentString.append(currChar);
				}
			}
			else
			{ // Fora de uma string
				if ((delimeterIndex = inDelimeter.indexOf(currChar)) > -1)
				{
					// Próxima string
					isInsideString = true;
					stringDelimeter = outDelimeter.charAt(delimeterIndex);
					inOutEquals = inDelimeter.charAt(delimeterIndex) == outDelimeter.charAt(delimeterIndex);
					currentString.append(currChar);
				}
				else
				{
					workBuffer.append(currChar);
				}
			}
		}
		if (isInsideString)
		{
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "TIM_E00921", new IllegalArgumentException("Delimitador '" + stringDelimeter + "' desbalanceado"));
		}

		// The buffer is only rewritten after the whole scan succeeds, so an unbalanced delimiter
		// leaves it unchanged.
		inputBuffer.setLength(0);
		inputBuffer.append(workBuffer.toString());

		return literals;
	}


	/**
	 * Reconstitui a String normalizada com seus tokens para um formato com as string reais.
	 * @param buf    Buffer contendo a String normalizada com os tokens.
	 * @param tokens Mapa onde a chave é o nome do token, e o valor o item a ser colocado no local
	 *               do token no buffer.
	 * @param tokenId Prefixo utilizado no nome do token.
	 */
	private void rollbackTokens(StringBuilder buf, Map tokens, String tokenId)
	{

		// Tokens are collected before any replacement, because editing buf would disturb this
		// matcher. Each token then replaces its first occurrence, and a token absent from the map
		// becomes an empty string.
		Matcher matcher = Pattern.compile("\\$\\{" + tokenId + "\\d+\\}", Pattern.DOTALL).matcher(buf);
		Collection found = new ArrayList();

		while (matcher.find()) 
		{
			found.add(matcher.group());
		}


		Iterator iterator = found.iterator();

		String token;
		while (iterator.hasNext()) 
		{
				token = (String)iterator.next();
		          replaceString(token, (String)tokens.get(token), buf, false);
		}

	}


	/**
	 * Substitui na string buf, a primeira ocorrência (o True é utilizado para substituir todas) de search
	 * pela string replace.
	*/
	private void replaceString(String search, String replace, StringBuilder buf, boolean replaceAll)
	{
		int startIndex = 0;
		if (replace == null) replace = "";

		boolean replaceConstainsSearch = replace.indexOf(search) > -1;

		while ((startIndex = buf.indexOf(search, startIndex)) > -1)
		{
			buf.replace(startIndex, startIndex + search.length(), replace);

			// Skipping past an inserted replacement that contains search keeps a replace-all from
			// finding it again.
			if (replaceConstainsSearch) startIndex += replace.length();

			if (!replaceAll) break;
		}
	}

}
