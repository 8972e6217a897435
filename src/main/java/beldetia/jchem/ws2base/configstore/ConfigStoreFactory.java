package beldetia.jchem.ws2base.configstore;

import beldetia.jchem.ws2common.configstore.ConfigStore;

/**
 * Hands out a config store per scope.
 */
public interface ConfigStoreFactory {

    /**
     * In the SQL factory, scopes never see each other's entries, and null counts as a scope.
     */
    ConfigStore getConfigStore(String scope) throws Exception;
}
