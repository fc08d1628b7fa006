/*
 * Applies the workbench theme before the page is drawn: the user's stored choice, else the deployment default that
 * the shell names in its rdf4j-workbench-theme-default meta element. "system" follows the browser's preference.
 */
(function () {
	'use strict';
	var KEY = 'rdf4j-workbench-theme';

	function stored() {
		try {
			return window.localStorage.getItem(KEY);
		} catch (e) {
			return null;
		}
	}

	function apply(choice) {
		var meta = document.querySelector('meta[name="rdf4j-workbench-theme-default"]');
		var theme = choice || stored() || (meta && meta.content) || 'system';
		document.documentElement.setAttribute('data-theme', theme);
		document.documentElement.style.colorScheme = theme === 'system' ? 'light dark' : theme;
		return theme;
	}

	window.workbenchTheme = {
		current: function () {
			return apply();
		},
		choose: function (theme) {
			try {
				window.localStorage.setItem(KEY, theme);
			} catch (e) {
				// the choice then lasts for this page only
			}
			apply(theme);
		}
	};
	apply();
}());
