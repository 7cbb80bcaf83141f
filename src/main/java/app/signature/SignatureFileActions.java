package app.signature;

import app.ui.Presenter;

import com.belrazo.binder.model.entity.BinderEntity;
import com.belrazo.binder.model.entity.SignatureFile;

/**
 * Actions the signature file screen calls on its presenter. Results come back through
 * SignatureFileView callbacks, except for getSignerName and getDisplayName, which return values
 * directly.
 */
public interface SignatureFileActions extends Presenter<SignatureFileView, SignatureFile> {

    /**
     * 获取签名者
     *
     * @return 签名者名称
     */
    String getSignerName();

    /**
     * 上传签名
     *
     * @param path            签名
     * @param position        位置
     * @param publicSignature 是否直接上传
     */
    void uploadSignature(String path, int position, boolean publicSignature);

    /**
     * 加载签名文件
     *
     * @param page binder实体
     */
    void loadFile(BinderEntity page);

    /**
     * 获取签名文件路径
     */
    void getSignaturePath();

    /**
     * 获取显示名字
     *
     * @return 显示的名字
     */
    String getDisplayName();

    /**
     * 更改签名名称
     *
     * @param newName 新的签名名称
     */
    void renameSignature(String newName);

    /**
     * 删除签名
     */
    void deleteSignature();
}
