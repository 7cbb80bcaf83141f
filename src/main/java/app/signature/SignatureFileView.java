package app.signature;

import app.ui.BaseView;

/**
 * 签名文件编辑
 */
public interface SignatureFileView extends BaseView {

    /**
     * 显示名称
     */
    void showName(String name);

    /**
     * 显示签名文件路径
     *
     * @param path 路径
     */
    void showSignaturePath(String path);

    /**
     * 显示错误信息
     */
    void showError();

    /**
     * 签名文件已更新
     *
     * @param uuid 签名文件创建者显示名
     */
    void updateSignaturePath(String uuid);

    /**
     * 签名已上传
     */
    void onSignatureUploaded();

    /**
     * 名称修改完成
     */
    void onNameChanged();

    /**
     * 签名文件已更改
     */
    void onSignatureChanged();

    /**
     * 当前签名人已变更
     */
    void onSignatureBinderChanged();
}
