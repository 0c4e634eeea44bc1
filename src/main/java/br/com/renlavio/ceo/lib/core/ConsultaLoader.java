/*
 * Runs lists of SQL text against a remote JSON web service for a user and turns the replies into
 * ConsultaResult data. A QueryBuilder fills a ConsultaRequest from the consulta's SQL and reuses
 * cached Query objects that already carry rows, so only queries still lacking rows are sent to the
 * server. When caching is on, a request for the same SQL list that is already running is shared
 * through PendingQueryHandler, and loaded rows are kept per SQL string for seven minutes. reset()
 * bumps a generation counter and clears both stores, so builders made earlier no longer report
 * their user through the listener.
 */
package br.com.renlavio.ceo.lib.core;

import br.com.renlavio.ceo.lib.model.Usuario;
import br.com.renlavio.ceo.lib.model.consulta.ConsultaBase;
import br.com.renlavio.ceo.lib.model.consulta.ConsultaRequest;
import br.com.renlavio.ceo.lib.model.consulta.ConsultaResult;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One shared instance, from getInstance(), holds the server address, the method path, the cache
 * switch and the listener that every request reads.
 */
public final class ConsultaLoader {

    /**
     * Joined with mMethod as server + "/" + method to form the POST address in getConnection.
     */
    private static final String DEFAULT_SERVER = "http://consultas.example/webservice";

    private static final String DEFAULT_METHOD = "consulta";

    private static ConsultaLoader sInstance;

    /**
     * Host callbacks: one supplies the user when a caller passes none, the other hears of each
     * completed server request in the current generation.
     */
    public interface UsuarioEventListener {

        /**
         * Returning null makes getUsuarioPadrao throw.
         */
        Usuario onGetUsuarioPadrao();

        /**
         * Only called after a successful server call whose captured generation still equals
         * mGeracao; fully cached results and callers waiting on a shared request never trigger it.
         */
        void onRequestCompleted(Usuario usuario);

    }

    /**
     * A non-static inner class, so it reads the loader's row cache and generation counter. The
     * constructor resolves cached queries at once, so a builder whose queries are all cached needs
     * no network.
     */
    public class QueryBuilder {

        /**
         * Holds every query of the consulta, cached or not, in the order nota.getSQL() gave them.
         */
        private final ConsultaRequest mConsultaRequest;

        /**
         * Queries from mConsultaRequest with no rows yet, in the same order; only these are sent,
         * so the reply's datasets line up with them.
         */
        private final ArrayList<ConsultaRequest.Query> mQueries;

        /**
         * Set only when nothing has to be fetched; executeQuery then returns it without a server
         * call.
         */
        private ConsultaResult mCachedResult;

        // Taken with the user: a builder made before a reset (logout, new login) never makes its user current
        private final int mGeracaoUsuario = mGeracao;

        /**
         * Order matters: mQueries is derived from the built request, and loadCachedResult reads
         * mQueries.
         */
        private QueryBuilder(ConsultaBase nota, Usuario usuario) {
            mConsultaRequest = buildConsultaRequest(nota, usuario);
            mQueries = getQueries(mConsultaRequest);

            loadCachedResult();
        }

        /**
         * With nothing left to fetch, buildResult with null JSON data just gathers each query's
         * cached rows into a result.
         */
        private void loadCachedResult() {
            if (mQueries.isEmpty()) {
                mCachedResult = buildResult(mConsultaRequest, null);
            }
        }

        public boolean hasCachedResult() {
            return (mCachedResult != null);
        }

        public ConsultaResult getCachedResult() {
            return mCachedResult;
        }

        /**
         * May block on the network, or on an identical request already running, and rethrows its
         * server or parse error.
         */
        public ConsultaResult executeQuery() throws Exception {
            if (mCachedResult != null) {
                return mCachedResult;
            }
            else {
                return executeLoadConsulta(mConsultaRequest, mQueries, mGeracaoUsuario);
            }
        }

        private ConsultaRequest buildConsultaRequest(ConsultaBase nota, Usuario usuario) {
            final ConsultaFieldCompat fieldCompat = ConsultaFieldCompat.getInstance();
            final ConsultaRequest consultaRequest = new ConsultaRequest();

            // nota.getSQL() runs while the user is attached to the current thread; the finally
            // detaches it even if getSQL or the cache lookup throws.
            fieldCompat.attachUsuarioWithThread(usuario);
            try {
                for (String sql : nota.getSQL()) {
                    // The lookup ignores case and drops entries older than seven minutes; a hit is
                    // added as the cached Query object itself, rows included.
                    final ConsultaRequest.Query cachedQuery = mConsultaCache.loadFromCache(sql);
                    if (cachedQuery != null) {
                        consultaRequest.addQuery(cachedQuery);
                    }
                    else {
                        consultaRequest.addQuery(new ConsultaRequest.Query(sql));
                    }
                }
            }
            finally {
                fieldCompat.detachUsuarioFromThread();
            }
            consultaRequest.setUsuario(usuario);

            return consultaRequest;
        }

        private ArrayList<ConsultaRequest.Query> getQueries(ConsultaRequest consultaRequest) {
            final ArrayList<ConsultaRequest.Query> result = new ArrayList<>();

            for (ConsultaRequest.Query query : consultaRequest.getQueries()) {
                // Only queries not taken from cache have null rows; a cached query with an empty
                // but non-null row list counts as loaded.
                if (query.getRegistros() == null) {
                    result.add(query);
                }
            }

            return result;
        }

    }

    private final ConsultaCache mConsultaCache = new ConsultaCache();

    private final PendingQueryHandler mPendingQueryHandler = new PendingQueryHandler();

    private String mServer = DEFAULT_SERVER;

    private String mMethod = DEFAULT_METHOD;

    private UsuarioEventListener mUsuarioEventListener;

    /**
     * Off by default; when off, loaded rows are not saved and identical concurrent requests are
     * not shared, because the pending query is never registered.
     */
    private boolean mCacheEnabled;

    /**
     * Bumped by reset; each builder captures it at creation and it is compared again before
     * onRequestCompleted.
     */
    private volatile int mGeracao;

    private ConsultaLoader() {
    }

    /**
     * Uses the listener's default user; throws a RuntimeException if there is none.
     */
    public ConsultaResult loadConsulta(ConsultaBase consulta) throws Exception {
        return loadConsulta(consulta, getUsuarioPadrao());
    }

    public ConsultaResult loadConsulta(ConsultaBase consulta, String usuario, String password) throws Exception {
        return loadConsulta(consulta, new Usuario(usuario, password));
    }

    /**
     * Shortcut for prepareQueryBuilder followed by executeQuery.
     */
    public ConsultaResult loadConsulta(ConsultaBase consulta, Usuario usuario) throws Exception {
        return prepareQueryBuilder(consulta, usuario).executeQuery();
    }

    /**
     * Lets a caller test hasCachedResult before deciding to run the request.
     */
    public QueryBuilder prepareQueryBuilder(ConsultaBase consulta) {
        return prepareQueryBuilder(consulta, getUsuarioPadrao());
    }

    public QueryBuilder prepareQueryBuilder(ConsultaBase consulta, String usuario, String password) {
        return prepareQueryBuilder(consulta, new Usuario(usuario, password));
    }

    public QueryBuilder prepareQueryBuilder(ConsultaBase consulta, Usuario usuario) {
        return new QueryBuilder(consulta, usuario);
    }

    public void setUsuarioEventListener(UsuarioEventListener usuarioEventListener) {
        mUsuarioEventListener = usuarioEventListener;
    }

    public String getServer() {
        return mServer;
    }

    public void setServer(String server) {
        mServer = server;
    }

    public String getMethod() {
        return mMethod;
    }

    public void setMethod(String method) {
        mMethod = method;
    }

    public boolean isCacheEnabled() {
        return mCacheEnabled;
    }

    public void setCacheEnabled(boolean cacheEnabled) {
        mCacheEnabled = cacheEnabled;
    }

    /**
     * Throws both when no listener is set and when the listener returns null.
     */
    private Usuario getUsuarioPadrao() {
        final Usuario usuario = (mUsuarioEventListener != null) ? mUsuarioEventListener.onGetUsuarioPadrao() : null;

        if (usuario == null) {
            throw new RuntimeException("Nenhum usuário definido.");
        }

        return usuario;
    }

    /**
     * The first caller for a given SQL list runs the request; later callers whose SQL list is
     * equal, in order and with case, wait on the first caller's PendingQuery instead.
     */
    private ConsultaResult executeLoadConsulta(ConsultaRequest consultaRequest, ArrayList<ConsultaRequest.Query> queries, int geracao) throws Exception {
        PendingQuery pendingQuery = mPendingQueryHandler.getPendingQuery(queries);
        if (pendingQuery == null) {
            pendingQuery = new PendingQuery(queries);

            // Only registered when caching is on, so with caching off every caller goes to the
            // server on its own.
            if (mCacheEnabled) {
                mPendingQueryHandler.addPendingQuery(pendingQuery);
            }

            ConsultaResult consultaResult;
            try {
                // Only the queries list goes into the request body; buildResult then fills rows
                // into consultaRequest's queries.
                consultaResult = loadConsultaServidor(consultaRequest, queries);
            }
            catch (Exception e) {
                // Removed before setError so new callers start afresh; callers already waiting on
                // this entry see the error and rethrow that same exception object.
                mPendingQueryHandler.removePendingQuery(pendingQuery);
                pendingQuery.setError(e);

                throw e;
            }
            // Waiters get a new ConsultaResult built from the same getDados() value, not the
            // caller's object.
            final ConsultaResult pendingResult = new ConsultaResult(consultaResult.getDados());

            // Once removed, later callers with the same SQL list start their own server request
            // rather than reading this result.
            mPendingQueryHandler.removePendingQuery(pendingQuery);
            pendingQuery.setConsultaResult(pendingResult);

            // A request made before a reset (logout, new login) no longer makes its user current
            if (mUsuarioEventListener != null && geracao == mGeracao) {
                mUsuarioEventListener.onRequestCompleted(consultaRequest.getUsuario());
            }

            return consultaResult;
        }
        else {
            // An identical request is already running: wait for its result or error
            final long timeout = 60000L;
            final long date = new Date().getTime();
            while (true) {
                // After 60000 ms with neither a result nor an error, this caller drops the entry
                // and retries as if it were first, so the recursive call starts and, with caching
                // on, registers a new pending query.
                if ((new Date().getTime() - date) > timeout) {
                    mPendingQueryHandler.removePendingQuery(pendingQuery);
                    return executeLoadConsulta(consultaRequest, queries, geracao);
                }

                // The result is checked before the error, so a set result always wins.
                ConsultaResult consultaResult = pendingQuery.getConsultaResult();
                if (consultaResult != null) {
                    return consultaResult;
                }

                Exception error = pendingQuery.getError();
                if (error != null) {
                    throw error;
                }
            }
        }
    }

    /**
     * A 403 reply is reported as a wrong user or password before any body is read; every other
     * failure gets the response code prefixed, as in "500: message".
     */
    private ConsultaResult loadConsultaServidor(ConsultaRequest consultaRequest, ArrayList<ConsultaRequest.Query> queries) throws Exception {

        final HttpURLConnection conn = getConnection(consultaRequest, queries);
        final int responseCode = conn.getResponseCode();

        // Thrown outside the try, so this message carries no code prefix.
        if (responseCode == 403) {
            throw new Exception("Usuário ou senha incorreto.");
        }

        try {
            // A null error stream passes; a non-empty one becomes an exception with its text, an
            // empty one gives "Não identificado.".
            checkError(conn.getErrorStream());

            final JSONObject jsonObject = getJSON(conn);
            return buildResult(consultaRequest, jsonToDados(jsonObject));
        }
        catch (Exception e) {
            throw new Exception(responseCode + ": " + e.getMessage());
        }

    }

    /**
     * Walks every request query in order: cached rows are copied over, and each unloaded query
     * takes the next dataset from the front of jsonDados. Example: queries A (cached), B, C with
     * reply datasets [b, c] give B rows b and C rows c, and the result is [A's rows, b, c]. With
     * null jsonDados, unloaded queries are skipped.
     */
    private ConsultaResult buildResult(ConsultaRequest consultaRequest, ConsultaResult.Dados jsonDados) {
        final ConsultaResult.Dados dados = new ConsultaResult.Dados();

        for (ConsultaRequest.Query query : consultaRequest.getQueries()) {
            if (query.getRegistros() != null) {
                dados.add(query.getRegistros());
            }
            else if (jsonDados != null) {
                final ConsultaResult.Registros registros = jsonDados.remove(0);
                dados.add(registros);

                // Stores the rows on the query so a later builder that reuses this Query from
                // cache sees it as loaded.
                query.setRegistros(registros);
                if (mCacheEnabled) {
                    // saveToCache adds nothing if an unexpired entry with the same SQL exists.
                    mConsultaCache.saveToCache(query);
                }
            }
        }

        return new ConsultaResult(dados);
    }

    /**
     * Expects {"result": [[{...}, ...], ...]}, one dataset per sent query, each an array of row
     * objects. A dataset that is not an array still adds an empty Registros, keeping positions
     * aligned; no "result" key gives empty Dados.
     */
    private ConsultaResult.Dados jsonToDados(JSONObject jsonObject) throws JSONException {
        final ConsultaResult.Dados dados = new ConsultaResult.Dados();

        if (jsonObject.has("result")) {
            final JSONArray datasets = (JSONArray) jsonObject.get("result");
            if (datasets.length() != 0) {

                for (int i = 0; i < datasets.length(); i++) {
                    final ConsultaResult.Registros registros = new ConsultaResult.Registros();
                    dados.add(registros);

                    if (datasets.get(i) instanceof JSONArray) {
                        final JSONArray registrosJson = (JSONArray) datasets.get(i);

                        for (int j = 0; j < registrosJson.length(); j++) {
                            // A row that is not a JSON object throws ClassCastException here,
                            // which loadConsultaServidor reports with the code prefix.
                            final JSONObject row = (JSONObject) registrosJson.get(j);
                            Iterator it = row.keys();
                            final ConsultaResult.Registro registro = new ConsultaResult.Registro();
                            registros.add(registro);

                            while (it.hasNext()) {
                                final String nomeCampo = (String) it.next();
                                final Object value = row.get(nomeCampo);

                                // A field whose value prints as "null" in any case, a JSON null or
                                // the string "null", is left out of the row.
                                if (value != null && !value.toString().equalsIgnoreCase("null")) {
                                    registro.put(nomeCampo, value);
                                }
                            }
                        }
                    }
                }

            }
        }

        return dados;
    }

    private HttpURLConnection getConnection(ConsultaRequest consultaRequest, ArrayList<ConsultaRequest.Query> queries) throws Exception {
        final URL url = new URL(mServer + "/" + mMethod);
        final HttpURLConnection connection = (HttpURLConnection) url.openConnection();

        // The user name and password, joined by a colon, go in the X-AUTH-TOKEN header.
        connection.setRequestProperty("X-AUTH-TOKEN", consultaRequest.getUsuario().getNome() + ":" + consultaRequest.getUsuario().getSenha());
        connection.setRequestMethod("POST");
        connection.setDoInput(true);
        connection.setDoOutput(true);
        // 180000 ms, three minutes, for each read from the server.
        connection.setReadTimeout(180000);

        final OutputStream os = connection.getOutputStream();
        final BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8));

        // The body is written and both streams closed before connect(), so the request is fully
        // sent before the response code is read.
        writer.write(getJsonConsulta(queries).toString());
        writer.flush();

        writer.close();
        os.close();

        connection.connect();

        return connection;
    }

    /**
     * Builds a body such as {"consulta": ["SELECT a", "SELECT b"]}, holding only the queries still
     * to fetch, in order.
     */
    private JSONObject getJsonConsulta(ArrayList<ConsultaRequest.Query> queries) throws JSONException {
        final JSONObject json = new JSONObject();
        final JSONArray consulta = new JSONArray();

        for (ConsultaRequest.Query query : queries) {
            consulta.put(query.getSQL());
        }
        json.put("consulta", consulta);

        return json;
    }

    /**
     * Any non-empty error body is raised with its text as the message.
     */
    private void checkError(InputStream inputStream) throws Exception {
        if (inputStream == null) {
            return;
        }

        final String erro = inputStreamToString(inputStream);
        if (erro != null) {
            throw new Exception(erro);
        }
        else {
            throw new Exception("Não identificado.");
        }
    }

    private JSONObject getJSON(HttpURLConnection conn) throws Exception {
        final String buffer = inputStreamToString(conn.getInputStream());

        try {
            return new JSONObject(buffer);
        }
        catch (JSONException e) {
            // The raw reply text is put in the message so a bad body can be seen.
            throw new Exception("JSON inválido. " + buffer);
        }
    }

    /**
     * Lines are joined with their breaks dropped, using the platform default charset; empty input
     * gives null rather than an empty string.
     */
    private String inputStreamToString(InputStream inputStream) throws IOException {
        final BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        final StringBuilder buffer = new StringBuilder();

        String line;
        while ((line = reader.readLine()) != null) {
            buffer.append(line);
        }
        reader.close();

        if (buffer.length() == 0) {
            return null;
        }
        else {
            return buffer.toString();
        }
    }

    /**
     * The generation is bumped first, so a request finishing during the clearing no longer reports
     * its user. Callers already holding a PendingQuery keep waiting on it after the list is
     * cleared.
     */
    public void reset() {
        mGeracao++;
        mConsultaCache.clearCache();
        mPendingQueryHandler.clearPendingQueries();

        ConsultaFieldCompat.getInstance().clear();
    }

    /**
     * Same as prepareQueryBuilder(consulta, usuario).
     */
    public QueryBuilder createQueryBuilder(ConsultaBase nota, Usuario usuario) {
        return new QueryBuilder(nota, usuario);
    }

    public static synchronized ConsultaLoader getInstance() {
        if (sInstance == null) {
            sInstance = new ConsultaLoader();
        }
        return sInstance;
    }

    /**
     * Keeps loaded Query objects, with their rows, matched by SQL text ignoring case.
     */
    private class ConsultaCache {

        /**
         * 1000 * 60 * 7 = 420000 ms.
         */
        private static final long CACHE_MAX_AGE = (1000 * 60 * 7); // 7 minutes

        /**
         * A synchronized list; loops over it lock the list itself, because only single calls such
         * as add and clear are synchronized by the wrapper.
         */
        private final List<ConsultaLoader.ConsultaCache.QueryCache> mQueries = Collections.synchronizedList(new ArrayList<QueryCache>());

        private class QueryCache {

            private final ConsultaRequest.Query mQuery;

            private final Date mDate;

            private QueryCache(ConsultaRequest.Query query) {
                mQuery = query;
                mDate = new Date();
            }

            public ConsultaRequest.Query getQuery() {
                return mQuery;
            }

            public Date getDate() {
                return mDate;
            }

        }

        /**
         * Linear scan where the first match decides: an entry past CACHE_MAX_AGE is removed and
         * null returned, otherwise the Query is returned.
         */
        private ConsultaRequest.Query loadFromCache(String sql) {
            synchronized (mQueries) {
                for (Iterator<QueryCache> it = mQueries.iterator(); it.hasNext();) {
                    final QueryCache cache = it.next();
                    if (cache.getQuery().getSQL().equalsIgnoreCase(sql)) {
                        final Date date = cache.getDate();
                        if ((new Date().getTime() - date.getTime()) > CACHE_MAX_AGE) {
                            it.remove();
                            return null;
                        }
                        return cache.getQuery();
                    }
                }

                return null;
            }
        }

        /**
         * Checking through loadFromCache also purges an expired entry, so a new save takes the
         * place of a stale one.
         */
        private void saveToCache(ConsultaRequest.Query query) {
            if (loadFromCache(query.getSQL()) == null) {
                mQueries.add(new QueryCache(query));
            }
        }

        private void clearCache() {
            mQueries.clear();
        }

    }

    /**
     * Registry of server requests in flight, used to let identical requests share one call.
     */
    private class PendingQueryHandler {

        private final List<PendingQuery> mPendingQueries = Collections.synchronizedList(new ArrayList<PendingQuery>());

        /**
         * Holds the list lock while comparing SQL lists, so no add or remove interleaves.
         */
        public PendingQuery getPendingQuery(ArrayList<ConsultaRequest.Query> queries) {
            synchronized (mPendingQueries) {
                final List<String> querySql = getQuerySql(queries);
                for (PendingQuery pendingQuery : mPendingQueries) {
                    if (querySql.equals(getQuerySql(pendingQuery.getQueries()))) {
                        return pendingQuery;
                    }
                }

                return null;
            }
        }

        private List<String> getQuerySql(List<ConsultaRequest.Query> queries) {
            synchronized (mPendingQueries) {
                final ArrayList<String> sql = new ArrayList<>();
                for (ConsultaRequest.Query query : queries) {
                    sql.add(query.getSQL());
                }
                return sql;
            }
        }

        public void addPendingQuery(PendingQuery pendingQuery) {
            mPendingQueries.add(pendingQuery);
        }

        public void removePendingQuery(PendingQuery pendingQuery) {
            mPendingQueries.remove(pendingQuery);
        }

        public void clearPendingQueries() {
            mPendingQueries.clear();
        }

    }

    /**
     * Shared between the caller running the request and those waiting on it; every accessor is
     * synchronized so waiters see the writes. Normally exactly one of result and error is set.
     */
    private class PendingQuery {

        private final ArrayList<ConsultaRequest.Query> mQueries;

        private ConsultaResult mConsultaResult;

        private Exception mError;

        public PendingQuery(ArrayList<ConsultaRequest.Query> queries) {
            mQueries = queries;
        }

        /**
         * Returns a copy so comparisons never iterate the live list.
         */
        public synchronized ArrayList<ConsultaRequest.Query> getQueries() {
            return new ArrayList<ConsultaRequest.Query>(mQueries);
        }

        /**
         * Each call wraps the stored Dados in a new ConsultaResult, so each waiter gets its own
         * result object.
         */
        public synchronized ConsultaResult getConsultaResult() {
            if (mConsultaResult == null) {
                return null;
            }

            return new ConsultaResult(mConsultaResult.getDados());
        }

        public synchronized void setConsultaResult(ConsultaResult consultaResult) {
            mConsultaResult = consultaResult;
        }

        public synchronized Exception getError() {
            return mError;
        }

        public synchronized void setError(Exception error) {
            mError = error;
        }

    }

}
