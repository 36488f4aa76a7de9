// Stand-in for the QQ open SDK's IUiListener: how Tencent reports the outcome of a request.
package com.tencent.tauth;

public interface IUiListener {

	void onComplete(Object response);

	void onError(UiError e);

	void onCancel();
}
