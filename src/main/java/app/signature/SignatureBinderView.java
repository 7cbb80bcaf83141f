package app.signature;

import app.ui.BaseView;

import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.entity.SignatureFile;

import java.util.List;

/**
 * 签名文件栏视图接口
 */
public interface SignatureBinderView extends BaseView {

    /**
     * 显示所有签名列表
     *
     * @param contacts 签名联系人列表
     */
    void showSignatures(List<User2> contacts);

    /**
     * 更新错误时
     */
    void showUpdateError();

    /**
     * 打开签名文件
     *
     * @param binderId      binder id
     * @param signatureFile 签名文件
     */
    void openSignature(String binderId, SignatureFile signatureFile);

    /**
     * 签名设置更新结果
     *
     * @param enabled 是否更新成功
     */
    void setSignatureEnabled(boolean enabled);

    /**
     * 设置可编辑
     *
     * @param canEdit 是否可编辑
     */
    void setCanEdit(boolean canEdit);

    /**
     * 操作成功
     */
    void onUpdateSuccess();

    /**
     * 操作失败
     *
     * @param binderOwner 错误码是否为3000
     */
    void showPermissionDenied(boolean binderOwner);

    /**
     * 刷新Binder
     */
    void refreshBinder();
}
