/*
 * Holds one alarm system's name, phone number and code as an immutable value with getters only,
 * for Gson to turn to and from JSON.
 */
package it.belsaro.lysagsm;

/**
 * Dati di un impianto, salvati in JSON con Gson sotto "datiImpianto" + numero dell'impianto.
 */
public class UserSimple {

    /**
     * Gson uses the field names as JSON keys, so renaming these fields would stop records that are
     * already saved from loading.
     */
    private String mNome;
    private String mNumeroTelefonico;
    private String mCodice;

    public UserSimple(String nome, String numeroTelefonico, String codice) {
        mNome = nome;
        mNumeroTelefonico = numeroTelefonico;
        mCodice = codice;
    }

    public String getNome() {
        return mNome;
    }

    public String getNumeroTelefonico() {
        return mNumeroTelefonico;
    }

    public String getCodice() {
        return mCodice;
    }
}
