// Built-in polyfill: lets the page call the native bridges and await their answers.
// A call is kept under its return channel until LinkKit answers it through SDKCallbackHandler.
(function () {
  var sdk = window._LINK_UI_SDK = window._LINK_UI_SDK || {};
  var pending = {};
  var next = 0;

  // Calls bridge[method](returnChannel, JSON request) and answers with a promise of its response.
  sdk.call = function (bridge, method, request) {
    var returnChannel = method + "-" + (next++);
    return new Promise(function (resolve, reject) {
      pending[returnChannel] = { resolve: resolve, reject: reject };
      window[bridge][method](returnChannel, JSON.stringify(request));
    });
  };

  // Channels that LinkKit answers more than once, such as onCharacteristicChanged.
  sdk.listeners = {};

  window.SDKCallbackHandler = function (returnChannel, response, error) {
    var listener = sdk.listeners[returnChannel];
    if (listener) return listener(response ? JSON.parse(response) : null);
    var call = pending[returnChannel];
    if (!call) return;
    delete pending[returnChannel];
    if (error) call.reject(new Error(error));
    else call.resolve(response ? JSON.parse(response) : null);
  };
})();
