/*
 * Keeps the saved logins in SharedPreferences as one encrypted JSON string. pop decrypts and
 * parses that string into the static sAccountsJSON and builds LoginInfo objects from it. addLogin
 * and deleteLogin change the account list held by FuturaCeoApplication, and apply then rewrites
 * the whole stored string from that list. Accounts match on login and password, ignoring case.
 * fromJSON reads sAccountsJSON, so it works only after pop has loaded it.
 */
package br.com.renlavio.ceo.geral;

import br.com.renlavio.ceo.FuturaCeoApplication;

import java.util.ArrayList;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoginSaved {

    // JSON Structure: { "ACCOUNTS" : [ {"login":"...", "pass":"...", "ci":"..."}, ... ] }
    public static final String JSON_ACCOUNTS = "json_saved_accounts";

    /**
     * Holds the most recently parsed copy of the stored JSON; it is replaced on each pop that
     * finds stored data and is not updated by apply.
     */
    public static JSONObject sAccountsJSON;

    /**
     * Throws if sAccountsJSON is still null or if the index is outside the ACCOUNTS array.
     */
    private static JSONObject getInfo(Integer infoIndex) throws Exception {
        return (JSONObject) sAccountsJSON.getJSONArray("ACCOUNTS").get(infoIndex);
    }

    /**
     * When nothing is stored, returns an empty list and leaves sAccountsJSON unchanged. Decryption
     * or JSON errors propagate to the caller.
     */
    public static ArrayList<LoginInfo> pop() throws Exception {
        String savedAccountJSON = FuturaCeoUtils.getSharedPreferences().getString(JSON_ACCOUNTS, "");

        savedAccountJSON = Objects.requireNonNull(savedAccountJSON);

        ArrayList<LoginInfo> list = new ArrayList<>();

        if (savedAccountJSON.equals("") == false)
        {
            savedAccountJSON = FuturaCeoUtils.decrypt(savedAccountJSON);
            sAccountsJSON = new JSONObject(savedAccountJSON);

            for (int i = 0; i < sAccountsJSON.getJSONArray("ACCOUNTS").length(); i++)
            {
                LoginInfo login = LoginInfo.fromJSON(i);
                list.add(login);
            }
        }
        return list;
    }

    public static class LoginInfo {
        private String mLogin, mSenha;

        public String getCI() {
            return mCI;
        }

        public void setCI(String mCI) {
            this.mCI = mCI;
        }

        private String mCI;

        /**
         * An unset type reads as INFO, which covers the objects built by fromJSON.
         */
        public InfoType getType() {
            if (mType == null) return InfoType.INFO;
            return mType;
        }

        public void setType(InfoType mType) {
            this.mType = mType;
        }

        private InfoType mType;

        public String getLogin() {
            return mLogin;
        }

        public void setLogin(String mLogin) {
            this.mLogin = mLogin;
        }

        public String getSenha() {
            return mSenha;
        }

        public void setSenha(String mSenha) {
            this.mSenha = mSenha;
        }

        private LoginInfo() {

        }

        /**
         * Marks the entry as INFO, so apply will persist it.
         */
        public static LoginInfo create(String login, String senha, String ci) {
            LoginInfo info = new LoginInfo();
            info.setSenha(senha);
            info.setLogin(login);
            info.setCI(ci);
            info.setType(InfoType.INFO);
            return info;
        }

        public static LoginInfo create(String login, String senha, InfoType type, String ci) {
            LoginInfo info = new LoginInfo();
            info.setSenha(senha);
            info.setLogin(login);
            info.setCI(ci);
            info.setType(type);
            return info;
        }


        /**
         * Reads the login, pass and ci of the entry at infoIndex; a missing field throws a
         * JSONException. The type is left unset.
         */
        public static LoginInfo fromJSON(Integer infoIndex) throws Exception {
            JSONObject thisAccount = getInfo(infoIndex);

            LoginInfo loginInfo = new LoginInfo();
            loginInfo.setLogin(thisAccount.get("login").toString());
            loginInfo.setSenha(thisAccount.get("pass").toString());
            loginInfo.setCI(thisAccount.get("ci").toString());

            return loginInfo;
        }

        public enum InfoType { INFO, NEW_ACCOUNT };
    }

    /**
     * Entries matching an existing one by login and password, ignoring case, are skipped.
     * Otherwise the entry is appended and the whole store is rewritten.
     */
    public static void addLogin(String login, String senha, String ci) throws Exception {
        if (exists(login, senha) == false) {
            FuturaCeoApplication.getInstance().getAccounts().add(LoginInfo.create(login, senha, ci));
            apply();
        }
    }

    public static void deleteLogin(String login, String senha) throws Exception {
        if (exists(login, senha)) {
            // getIndex returns an int, so this removes by position, taking the first matching
            // entry.
            FuturaCeoApplication.getInstance().getAccounts().remove(getIndex(login, senha));
            apply();
        }
    }

    /**
     * NEW_ACCOUNT entries are left out, so they exist only in memory. commit writes synchronously,
     * so the store is updated by the time the method returns.
     */
    private static void apply() throws Exception {
        JSONObject newObject = new JSONObject();
        JSONArray array = new JSONArray();
        for(LoginInfo loginInfo : FuturaCeoApplication.getInstance().getAccounts()) {
            LoginInfo.InfoType type = loginInfo.getType();
            if (type == LoginInfo.InfoType.NEW_ACCOUNT) continue;
            JSONObject json = new JSONObject();
            json.put("login", loginInfo.getLogin());
            json.put("pass", loginInfo.getSenha());
            json.put("ci", loginInfo.getCI());
            array.put(json);
        }
        newObject.put("ACCOUNTS", array);

        FuturaCeoUtils.getSharedPreferences()
                .edit()
                .putString(JSON_ACCOUNTS, FuturaCeoUtils.encrypt(newObject.toString()))
                .commit();
    }

    public static boolean exists(String login, String senha) {
        return getIndex(login, senha) != -1;
    }

    /**
     * Compares login and password after toLowerCase. The index counts every entry in list order,
     * including NEW_ACCOUNT ones, so it lines up with the list that deleteLogin removes from.
     */
    private static int getIndex(String login, String senha) {
        int index = 0;
        for(LoginInfo loginInfo : FuturaCeoApplication.getInstance().getAccounts()) {
            String l = loginInfo.getLogin().toLowerCase();
            String s = loginInfo.getSenha().toLowerCase();

            if (l.equals(login.toLowerCase())) {
                if (s.equals(senha.toLowerCase())) {
                    return index;
                }
            }
            index++;
        }
        return -1;
    }

}
