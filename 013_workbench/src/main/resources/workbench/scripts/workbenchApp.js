/*
 * The workbench in the browser. Reads the shell's data-workbench-* attributes, shows the policy's menu, fetches the
 * page data of the view (NDJSON records of protocol version 1) and renders its records: the vars and rows as a table
 * whose IRIs link to explore, a boolean, metadata, progress, the header data of its links, and an error with its
 * message. Pages that take input get a form, posted with the CSRF token of the session's cookie; after a write the
 * app follows the page's workbench-write-location.
 */
(function () {
	'use strict';

	var ACCEPT = 'application/vnd.rdf4j.workbench+ndjson';
	var CSRF_COOKIE = 'rdf4j-workbench-csrf';
	var CSRF_HEADER = 'X-RDF4J-CSRF-Token';
	var FLASH = 'rdf4j-workbench-flash';
	var NONE = 'NONE';
	/** Menu items that work without a repository. */
	var SERVER_PAGES = ['repositories', 'create', 'server', 'information'];
	var EXPLORE_SECTIONS = ['outgoing', 'incoming', 'predicate', 'graph'];
	var QUERY_BATCH = 1000;
	var EXPORT_FORMATS = [['text/turtle', 'Turtle'], ['application/n-triples', 'N-Triples'],
		['application/n-quads', 'N-Quads'], ['application/trig', 'TriG']];

	var app = document.getElementById('workbench-app');
	var data = app.dataset;
	var view = data.workbenchView;
	var base = data.workbenchBasePath || '';
	var repository = data.workbenchRepositoryId || NONE;
	var menu = data.workbenchMenu ? JSON.parse(decode(data.workbenchMenu)) : [];
	var search = new URLSearchParams(window.location.search);

	function el(tag, attributes, children) {
		var node = document.createElement(tag);
		Object.keys(attributes || {}).forEach(function (name) {
			var value = attributes[name];
			if (value === null || value === undefined || value === false) {
				return;
			}
			if (name === 'text') {
				node.textContent = value;
			} else if (typeof value === 'function') {
				node.addEventListener(name.substring(2), value);
			} else {
				node.setAttribute(name, value === true ? '' : value);
			}
		});
		(children || []).forEach(function (child) {
			if (child !== null && child !== undefined) {
				node.append(child);
			}
		});
		return node;
	}

	/** URL-safe Base64 without padding, as the shell writes it, to UTF-8 text. */
	function decode(encoded) {
		var binary = window.atob(encoded.replace(/-/g, '+').replace(/_/g, '/'));
		var bytes = new Uint8Array(binary.length);
		for (var i = 0; i < binary.length; i++) {
			bytes[i] = binary.charCodeAt(i);
		}
		return new TextDecoder().decode(bytes);
	}

	/** Standard Base64 of the UTF-8 bytes of a text. */
	function encode(text) {
		return window.btoa(String.fromCharCode.apply(null, new TextEncoder().encode(text)));
	}

	function csrfToken() {
		var match = document.cookie.match(new RegExp('(?:^|;\\s*)' + CSRF_COOKIE + '=([^;]*)'));
		return match ? decodeURIComponent(match[1]) : '';
	}

	/** The URL of a page of this repository; an href that starts with '/' or a scheme stays as it is. */
	function pageUrl(route) {
		return /^(\/|[a-z][a-z0-9+.-]*:)/i.test(route) ? route : base + '/' + encodeURIComponent(repository) + '/'
			+ route;
	}

	/** The page that a write names next: a path below the workbench's mount, or a route of this repository. */
	function writeTarget(location) {
		return location.charAt(0) === '/' ? base + location : pageUrl(location);
	}

	/** Fetches a page, posting the parameters when there are any. */
	function request(url, parameters, accept) {
		var options = { headers: { Accept: accept }, credentials: 'same-origin' };
		if (parameters) {
			options.method = 'POST';
			options.headers[CSRF_HEADER] = csrfToken();
			options.headers['Content-Type'] = 'application/x-www-form-urlencoded;charset=UTF-8';
			options.body = parameters.toString();
		}
		return window.fetch(url, options).then(function (response) {
			return response.text().then(function (text) {
				return { response: response, text: text, type: response.headers.get('Content-Type') || '' };
			});
		});
	}

	/** A page model of one error: the plain text of the answer, else its status. */
	function failure(answer) {
		var message = answer.type.indexOf('text/plain') === 0 && answer.text.trim() ? answer.text.trim()
			: answer.response.status + ' ' + answer.response.statusText;
		return pageModel(JSON.stringify({ type: 'error', status: answer.response.status, message: message }));
	}

	function networkFailure(error) {
		return pageModel(JSON.stringify({ type: 'error', status: 0, message: String(error) }));
	}

	/** Fetches page data; an answer that is no page data is an error. */
	function load(url, parameters) {
		return request(url, parameters, ACCEPT).then(function (answer) {
			return answer.type.indexOf('ndjson') >= 0 ? pageModel(answer.text) : failure(answer);
		}, networkFailure);
	}

	/** Fetches SPARQL JSON results as a page model. */
	function loadResults(url, parameters) {
		return request(url, parameters, 'application/sparql-results+json').then(function (answer) {
			if (!answer.response.ok) {
				return failure(answer);
			}
			var json = JSON.parse(answer.text);
			var model = pageModel('');
			model.vars = json.head.vars;
			model.rows = json.results.bindings.map(function (binding) {
				return model.vars.map(function (name) {
					return binding[name] ? resultTerm(binding[name]) : null;
				});
			});
			return model;
		}, networkFailure);
	}

	/** A term of SPARQL JSON results as a term of page data. */
	function resultTerm(term) {
		if (term.type === 'triple') {
			return { kind: 'triple', subject: resultTerm(term.value.subject),
				predicate: resultTerm(term.value.predicate), object: resultTerm(term.value.object) };
		}
		return { kind: term.type === 'uri' ? 'iri' : term.type === 'bnode' ? 'bnode' : 'literal', value: term.value,
			language: term['xml:lang'], datatype: term.datatype };
	}

	function pageModel(text) {
		var model = { view: null, vars: [], rows: [], links: [], namespaces: [], metadata: {}, progress: null,
			bool: null, error: null, ended: false };
		text.split('\n').forEach(function (line) {
			if (!line.trim()) {
				return;
			}
			var record = JSON.parse(line);
			switch (record.type) {
			case 'view':
				model.view = record.id;
				break;
			case 'vars':
				model.vars = record.values;
				break;
			case 'rows':
				model.rows = model.rows.concat(record.values);
				break;
			case 'links':
				model.links = model.links.concat(record.values);
				break;
			case 'namespaces':
				model.namespaces = record.values;
				break;
			case 'metadata':
				Object.assign(model.metadata, record.values);
				break;
			case 'progress':
				model.progress = record.values;
				break;
			case 'boolean':
				model.bool = record.value;
				break;
			case 'error':
				model.error = record;
				break;
			case 'end':
				model.ended = true;
				Object.assign(model.metadata, record.metadata || {});
				break;
			default:
				break;
			}
		});
		return model;
	}

	/** The values of a row by column name: the label or IRI of each term. */
	function rowValues(model, row) {
		var values = {};
		model.vars.forEach(function (name, index) {
			values[name] = row[index] ? row[index].value : '';
		});
		return values;
	}

	function shortIri(iri, namespaces) {
		for (var i = 0; i < namespaces.length; i++) {
			var name = namespaces[i].name;
			if (iri.indexOf(name) === 0 && iri.length > name.length) {
				return namespaces[i].prefix + ':' + iri.substring(name.length);
			}
		}
		return '<' + iri + '>';
	}

	function termNode(term, model) {
		if (!term) {
			return '';
		}
		switch (term.kind) {
		case 'iri':
			var text = shortIri(term.value, model.namespaces);
			return repository === NONE ? text : el('a', { href: pageUrl('explore') + '?resource='
				+ encodeURIComponent('<' + term.value + '>'), title: term.value, text: text });
		case 'bnode':
			return '_:' + term.value;
		case 'triple':
			return el('span', {}, ['<<( ', termNode(term.subject, model), ' ', termNode(term.predicate, model), ' ',
				termNode(term.object, model), ' )>>']);
		default:
			return el('span', { 'class': 'literal', title: term.language ? '@' + term.language : term.datatype,
				text: term.value });
		}
	}

	function table(model, cell) {
		return el('table', {}, [
			el('thead', {}, [el('tr', {}, model.vars.map(function (name) {
				return el('th', { text: name });
			}))]),
			el('tbody', {}, model.rows.map(function (row) {
				return el('tr', {}, row.map(function (term, index) {
					var custom = cell && term ? cell(model.vars[index], term, row) : null;
					return el('td', {}, [custom || termNode(term, model)]);
				}));
			}))]);
	}

	/** The records of a page: its error, metadata, progress, boolean and table. */
	function records(model, cell) {
		var fragment = document.createDocumentFragment();
		if (model.error) {
			fragment.append(el('p', { 'class': 'error', role: 'alert', text: 'Error'
				+ (model.error.status ? ' ' + model.error.status : '') + ': ' + (model.error.message || '') }));
		}
		var keys = Object.keys(model.metadata).filter(function (key) {
			return key.indexOf('workbench-write') !== 0;
		});
		if (keys.length) {
			fragment.append(el('dl', { 'class': 'metadata' }, keys.reduce(function (items, key) {
				return items.concat([el('dt', { text: key }), el('dd', { text: String(model.metadata[key]) })]);
			}, [])));
		}
		if (model.progress && !model.ended && !model.error) {
			fragment.append(el('p', { 'class': 'progress', text: 'Running: ' + Object.keys(model.progress).join(', ') }));
		}
		if (model.bool !== null) {
			fragment.append(el('p', { 'class': 'boolean', text: 'Answer: ' + model.bool }));
		}
		if (model.vars.length) {
			fragment.append(table(model, cell));
			fragment.append(el('p', { 'class': 'count', text: model.rows.length + ' result(s)' }));
		}
		return fragment;
	}

	/** The header data of the page's links (the repository's id and description). */
	function showLinks(model) {
		model.links.forEach(function (link) {
			load(pageUrl(link)).then(function (linked) {
				if (linked.rows.length) {
					var values = rowValues(linked, linked.rows[0]);
					document.getElementById('workbench-repository').textContent = [values.id, values.description]
						.filter(Boolean).join(' \u00b7 ');
				}
			});
		});
	}

	function field(spec) {
		var input;
		if (spec.control === 'textarea') {
			input = el('textarea', { name: spec.name, rows: spec.rows || 8, readonly: spec.readonly }, [spec.value || '']);
		} else if (spec.control === 'select') {
			input = el('select', { name: spec.name }, spec.options.map(function (option) {
				return el('option', { value: option[0], text: option[1], selected: option[0] === spec.value });
			}));
		} else if (spec.control === 'checkbox') {
			input = el('input', { type: 'checkbox', name: spec.name, checked: spec.value });
		} else if (spec.control === 'hidden') {
			return el('input', { type: 'hidden', name: spec.name, value: spec.value });
		} else {
			input = el('input', { type: spec.control === 'password' ? 'password' : 'text', name: spec.name,
				value: spec.value || '', readonly: spec.readonly });
		}
		return el('label', {}, [el('span', { text: spec.label || spec.name }), input]);
	}

	/** A form whose submit hands its parameters to the handler; an unchecked box is sent as false. */
	function form(fields, submitLabel, handler) {
		var node = el('form', { 'class': 'workbench-form' }, fields.map(field).concat([
			el('button', { type: 'submit', text: submitLabel })]));
		node.addEventListener('submit', function (event) {
			event.preventDefault();
			var parameters = new URLSearchParams();
			Array.prototype.forEach.call(node.elements, function (input) {
				if (input.name) {
					parameters.append(input.name, input.type === 'checkbox' ? String(input.checked) : input.value);
				}
			});
			handler(parameters, node);
		});
		return node;
	}

	/** Follows workbench-write-location when the page reports a done write. */
	function written(result) {
		if (result.metadata['workbench-write'] !== 'done') {
			return false;
		}
		window.sessionStorage.setItem(FLASH, 'Done.');
		window.location.href = writeTarget(result.metadata['workbench-write-location'] || '');
		return true;
	}

	/** Posts a write to this page: shows its error, or goes on to the page that it names when it is done. */
	function write(parameters, node) {
		load(window.location.pathname, parameters).then(function (result) {
			if (written(result)) {
				return;
			}
			var old = node.querySelector('.error');
			if (old) {
				old.remove();
			}
			node.prepend(records({ vars: [], rows: [], metadata: {}, bool: null, error: result.error
				|| { message: 'The page reported no write' } }));
		});
	}

	function renderRepositories(content, model) {
		content.append(records(model, function (name, term) {
			return name === 'id' ? el('a', { href: base + '/' + encodeURIComponent(term.value) + '/', text: term.value })
				: null;
		}));
	}

	function renderCreate(content, model) {
		if (!search.get('type')) {
			content.append(records(model, function (name, term) {
				return name === 'type' ? el('a', { href: '?type=' + encodeURIComponent(term.value), text: term.value })
					: null;
			}));
			return;
		}
		content.append(records({ vars: [], rows: [], metadata: {}, bool: null, error: model.error }));
		var fields = [{ name: 'type', control: 'hidden', value: search.get('type') }];
		model.rows.forEach(function (row) {
			var values = rowValues(model, row);
			var options = values.values ? values.values.split('|') : [];
			fields.push({ name: values.name, label: values.name, value: values['default'],
				control: values.control === 'radio' ? 'select' : values.control,
				options: options.map(function (option) {
					return [option, option];
				}), readonly: values.readonly === 'true' });
		});
		content.append(el('h2', { text: model.metadata['template-label'] || search.get('type') }),
			form(fields, 'Create', write));
	}

	/** The query editor; an LMDB store's strategies (lmdb-strategies) are offered to force one on the query. */
	function renderQuery(content, model) {
		var metadata = Object.assign({}, model.metadata);
		var strategies = metadata['lmdb-strategies'] || [];
		delete metadata['lmdb-strategies'];
		content.append(records({ vars: [], rows: [], metadata: metadata, bool: null, error: model.error }));
		var results = el('div', { 'class': 'results' });
		var fields = [
			{ name: 'query', label: 'Query', control: 'textarea', rows: 12,
				value: model.rows.length ? rowValues(model, model.rows[0]).query : '' },
			{ name: 'infer', label: 'Include inferred statements', control: 'checkbox', value: true }];
		if (strategies.length) {
			fields.push({ name: 'lmdb-strategy', label: 'LMDB strategy', control: 'select', value: '',
				options: [['', 'chosen by the store']].concat(strategies.map(function (strategy) {
					return [strategy.name, strategy.name + ' \u2014 ' + strategy.description];
				})) });
		}
		var editor = form(fields, 'Execute', function (parameters) {
			results.textContent = '';
			run(parameters, 0);
		});
		function run(parameters, offset) {
			parameters.set('batch-size', String(QUERY_BATCH));
			parameters.set('batch-offset', String(offset));
			load(window.location.pathname, parameters).then(function (result) {
				results.append(records(result));
				if (result.rows.length === QUERY_BATCH) {
					var more = el('button', { type: 'button', text: 'More results', onclick: function () {
						more.remove();
						run(parameters, offset + QUERY_BATCH);
					} });
					results.append(more);
				}
			});
		}
		content.append(editor, results);
	}

	function renderExplore(content, model) {
		content.append(records(model));
		var resource = search.get('resource');
		if (!resource) {
			content.append(form([{ name: 'resource', label: 'Resource, as <IRI>' }], 'Explore', function (parameters) {
				window.location.search = '?' + parameters.toString();
			}));
			return;
		}
		EXPLORE_SECTIONS.forEach(function (section) {
			var box = el('section', { 'class': 'explore-section' }, [el('h2', { text: section })]);
			content.append(box);
			load(window.location.pathname + '?' + new URLSearchParams({ resource: resource, section: section, kind: 'rows' }))
				.then(function (result) {
					// the section's metadata repeats the resource and request; its rows are what it adds
					result.namespaces = model.namespaces;
					result.metadata = {};
					box.append(records(result));
				});
		});
	}

	/** A list that takes a filter and statement counts as parameters of its address. */
	function renderBrowse(content, model) {
		content.append(form([{ name: 'filter', value: search.get('filter') },
			{ name: 'counts', label: 'Count statements', control: 'checkbox', value: search.get('counts') === 'true' }],
		'Show', function (parameters) {
			window.location.search = '?' + parameters.toString();
		}), records(model));
	}

	/** The statements, and a download in a chosen format (the page's answer to an Accept parameter). */
	function renderExport(content, model) {
		content.append(el('form', { 'class': 'workbench-form', method: 'get', action: window.location.pathname }, [
			field({ name: 'Accept', label: 'Format', control: 'select', value: 'text/turtle', options: EXPORT_FORMATS }),
			field({ name: 'context', label: 'Graph, as <IRI> (empty: every graph)' }),
			el('button', { type: 'submit', text: 'Download' })]), records(model));
	}

	/** The saved queries, each with its delete, and the form that saves one. */
	function renderSavedQueries(content, model) {
		content.append(records(model, function (name, term) {
			return name === 'name' ? el('span', {}, [term.value, ' ', form([
				{ name: 'action', control: 'hidden', value: 'delete' },
				{ name: 'name', control: 'hidden', value: term.value }], 'Delete', write)]) : null;
		}), form([{ name: 'action', control: 'hidden', value: 'save' }, { name: 'name' },
			{ name: 'query', control: 'textarea' }], 'Save query', write));
	}

	/** The graph explorer's settings, and a query whose results (SPARQL JSON) show as a table. */
	function renderGraph(content, model) {
		var results = el('div', { 'class': 'results' });
		content.append(records(model), form([{ name: 'query', label: 'SELECT, CONSTRUCT or DESCRIBE query',
			control: 'textarea', rows: 8 }], 'Run', function (parameters) {
			results.textContent = '';
			loadResults(window.location.pathname, parameters).then(function (result) {
				results.append(records(result));
			});
		}), results);
	}

	/** The repository's configuration in an editor; a refused one comes back in the editor with its message. */
	function renderConfig(content, model) {
		var values = model.rows.length ? rowValues(model, model.rows[0]) : {};
		content.append(records({ vars: [], rows: [], metadata: {}, bool: null, error: model.error }));
		if (values['error-message']) {
			content.append(el('p', { 'class': 'error', role: 'alert', text: values['error-message'] }));
		}
		content.append(form([
			{ name: 'configuration', label: 'Configuration (Turtle)', control: 'textarea', rows: 20,
				value: values.configuration },
			{ name: 'action', control: 'select', value: 'save',
				options: [['save', 'Save'], ['save-and-restart', 'Save and restart']] }],
		'Apply', function (parameters) {
			load(window.location.pathname, parameters).then(function (result) {
				if (!written(result)) {
					content.textContent = '';
					renderConfig(content, result);
				}
			});
		}));
		if (values['config-reference']) {
			content.append(el('details', {}, [el('summary', { text: 'Configuration options' }),
				el('pre', { text: JSON.stringify(JSON.parse(values['config-reference']), null, 2) })]));
		}
	}

	/** The session's server and user, and the form that moves the session to a server (empty: the start's own). */
	function renderServer(content, model) {
		content.append(records(model), form([{ name: 'server', label: 'Server URL (empty: this start\'s own server)' },
			{ name: 'user' }, { name: 'password', control: 'password' }], 'Connect', function (parameters, node) {
			var connection = new URLSearchParams({ server: parameters.get('server') });
			if (parameters.get('user')) {
				connection.set('server-user-password', encode(parameters.get('user') + ':' + parameters.get('password')));
			}
			write(connection, node);
		}));
	}

	/** A page's records followed by the form that its input takes. */
	function withForm(fields, submitLabel) {
		return function (content, model) {
			content.append(records(model), form(typeof fields === 'function' ? fields(model) : fields, submitLabel,
				write));
		};
	}

	var VIEWS = {
		repositories: renderRepositories,
		create: renderCreate,
		query: renderQuery,
		explore: renderExplore,
		graph: renderGraph,
		config: renderConfig,
		server: renderServer,
		contexts: renderBrowse,
		types: renderBrowse,
		'export': renderExport,
		remove: withForm([{ name: 'subject', label: 'Subject, as <IRI> or _:id' },
			{ name: 'predicate', label: 'Predicate, as <IRI>' }, { name: 'object', label: 'Object, as <IRI> or "literal"' },
			{ name: 'context', label: 'Graph, as <IRI> (empty: every graph)' }], 'Remove statements'),
		clear: withForm([{ name: 'context', label: 'Graph, as <IRI> (empty: every statement)' }], 'Clear'),
		'delete': withForm([], 'Delete this repository'),
		namespaces: withForm([{ name: 'prefix' }, { name: 'namespace' }], 'Set namespace'),
		'saved-queries': renderSavedQueries,
		update: withForm(function (model) {
			return [{ name: 'update', label: 'Update', control: 'textarea', rows: 12,
				value: model.rows.length ? rowValues(model, model.rows[0]).update : '' }];
		}, 'Execute'),
		add: withForm(function (model) {
			return [{ name: 'content', label: 'RDF data', control: 'textarea', rows: 12 },
				{ name: 'format', control: 'select', value: 'text/turtle', options: model.rows.map(function (row) {
					var values = rowValues(model, row);
					return [values.format, values.name];
				}) },
				{ name: 'context', label: 'Graph, as <IRI> (empty: the default graph)' },
				{ name: 'baseURI', label: 'Base IRI' }];
		}, 'Add')
	};

	function menuNode() {
		return el('nav', { 'class': 'workbench-menu' }, menu.map(function (group) {
			return el('section', {}, [el('h2', { text: group.label }), el('ul', {}, group.items.map(function (item) {
				var needsRepository = repository === NONE && SERVER_PAGES.indexOf(item.id) < 0
					&& pageUrl(item.href) !== item.href;
				return el('li', { 'class': item.id === view ? 'current' : null }, [needsRepository
					? el('span', { 'class': 'disabled', title: 'Choose a repository first', text: item.label })
					: el('a', { href: pageUrl(item.href), text: item.label })]);
			}))]);
		}));
	}

	function themeChooser() {
		var chooser = el('select', { 'aria-label': 'Theme', onchange: function () {
			window.workbenchTheme.choose(chooser.value);
		} }, ['system', 'light', 'dark'].map(function (theme) {
			return el('option', { value: theme, text: theme });
		}));
		chooser.value = window.workbenchTheme ? window.workbenchTheme.current() : 'system';
		return chooser;
	}

	function pageTitle() {
		for (var g = 0; g < menu.length; g++) {
			for (var i = 0; i < menu[g].items.length; i++) {
				if (menu[g].items[i].id === view) {
					return menu[g].items[i].label;
				}
			}
		}
		return view;
	}

	function start() {
		var notice = el('p', { 'class': 'notice', role: 'status', text: window.sessionStorage.getItem(FLASH) });
		window.sessionStorage.removeItem(FLASH);
		var content = el('div', { 'class': 'workbench-content' });
		app.append(
			el('header', { 'class': 'workbench-header' }, [
				el('a', { 'class': 'workbench-brand', href: base + '/', text: 'RDF4J Workbench' }),
				el('span', { id: 'workbench-repository', text: repository === NONE ? '' : repository }),
				el('span', { 'class': 'workbench-server', text: data.workbenchServerIdentity }),
				data.workbenchServerUser ? el('span', { text: data.workbenchServerUser }) : null,
				themeChooser()]),
			menuNode(),
			el('main', { 'class': 'workbench-page' }, [el('h1', { text: pageTitle() }), notice, content]));
		var first = data.workbenchInitialModel ? Promise.resolve(pageModel(decode(data.workbenchInitialModel)))
			: load(window.location.href);
		first.then(function (model) {
			(VIEWS[view] || function (node, page) {
				node.append(records(page));
			})(content, model);
			showLinks(model);
			if (data.workbenchInitialPost) {
				var posted = JSON.parse(decode(data.workbenchInitialPost));
				var node = content.querySelector('form');
				Object.keys(posted).forEach(function (name) {
					if (node && node.elements[name] && posted[name].length) {
						node.elements[name].value = posted[name][posted[name].length - 1];
					}
				});
				if (node) {
					node.requestSubmit();
				}
			}
		});
	}

	start();
}());
