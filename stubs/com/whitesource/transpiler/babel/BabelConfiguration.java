// Small working replacement for the transpiler package that the code imports, handing the work
// to Babel (see stubs/transpile.js).
package com.whitesource.transpiler.babel;

/** Babel presets to run, as the JSON list that stubs/transpile.js takes. */
public enum BabelConfiguration {
    /** JSX to calls through the automatic runtime (`_jsx(...)` plus an import); no other change. */
    REACT_CONF_FOR_NODEJS_BABEL("[[\"@babel/preset-react\", {\"runtime\": \"automatic\"}]]");

    private final String presetsJson;

    BabelConfiguration(String presetsJson) {
        this.presetsJson = presetsJson;
    }

    public String getPresetsJson() {
        return presetsJson;
    }
}
