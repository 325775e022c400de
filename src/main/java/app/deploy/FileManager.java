/*
 * Holds an in-memory list of DeployableFile entries behind one lock and pushes each change on to
 * SdkCore by storing, removing, resetting or undeploying files and updating the plug-in and
 * interface. Most mutators follow one path: check the caller's file state, use findFile to locate
 * the list entry that equals it, change flags on that entry, call updateFlagged so entries pending
 * removal reach the plug-in, and then update the interface if one is active. The key,
 * definition-id and name lookups throw FILE_NOT_FOUND when no entry matches. reloadFiles replaces
 * the whole list from storage, while getFilesInState asks the SDK directly. Every StateException
 * or FileException is rethrown as a DeployException carrying the same ErrorRecord.
 */
package app.deploy;

import keystore.FileSummary;

import core.ErrorRecord;
import common.FileKey;

import converter.FileInfoConverter;

import files.DeployableFile;
import files.FileDefinitionId;
import files.FileException;
import files.FileName;
import files.FileState;
import files.PluginType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import fileinfo.FileInfo;
import fileinfo.FileRequest;

import scope.DefaultScope;

import app.prilevo.CodecUtils;
import app.prilevo.ResultCode;
import app.prilevo.SdkCore;
import app.prilevo.StateException;

/**
 * Keeps the local list of deployable files and mirrors changes to the SDK's storage and plug-in.
 * Lookups match either by equals or by type code plus name bytes, and the first match in list
 * order wins.
 */
public class FileManager {

    /**
     * Used for storage, plug-in and interface updates and for reading stored files.
     */
    private SdkCore sdk;
    /**
     * Local entries in insertion order, which decides which entry a lookup returns first.
     * reloadFiles replaces this reference, so callers must not hold on to it.
     */
    private ArrayList<DeployableFile> files;
    /**
     * A separate final monitor, because reloadFiles swaps the list object and locking on the list
     * would then use a different monitor.
     */
    private final Object lock;

    public FileManager(SdkCore sdk) {
        this.sdk = sdk;
        this.files = new ArrayList<>();
        this.lock = new Object();
    }

    /**
     * Empties only the local list; storage and the plug-in are left as they are.
     */
    private void clearFiles() {
        synchronized (lock) {
            files.clear();
        }
    }

    /**
     * Accepts only deployed or request_remove; any other state throws WRONG_FILE_STATE naming that
     * state. The check reads the caller's object, not the list entry.
     */
    private void validateRemovable(DeployableFile deployableFile) throws DeployException {
        if (deployableFile.getState() != FileState.deployed) {
            if (deployableFile.getState() != FileState.request_remove) {
                ErrorRecord error = CodecUtils.buildCoreError(ResultCode.WRONG_FILE_STATE, "Wrong state " + deployableFile.getState());
                throw new DeployException(error);
            }
        }
    }

    /**
     * Same as validateRemovable but also accepts deploy_in_progress, so undeployFile can interrupt
     * a deploy that is still running.
     */
    private void validateStateForUpdate(DeployableFile deployableFile) throws DeployException {
        if (deployableFile.getState() != FileState.deployed) {
            if (deployableFile.getState() != FileState.deploy_in_progress) {
                if (deployableFile.getState() != FileState.request_remove) {
                    ErrorRecord error = CodecUtils.buildCoreError(ResultCode.WRONG_FILE_STATE, "Wrong state " + deployableFile.getState());
                    throw new DeployException(error);
                }
            }
        }
    }

    /**
     * Matches by equals, so a request object and the stored entry count as the same file. The
     * entry from the list is returned and callers modify it, not the argument. Callers hold the
     * lock.
     */
    private DeployableFile findFile(DeployableFile sought) throws DeployException {
        try {
            // May throw IndexOutOfBounds exception
            int index = files.indexOf(sought);
            if (index == -1) {
                ErrorRecord error = CodecUtils.buildCoreError(ResultCode.FILE_NOT_FOUND, "File not found " + sought);
                throw new DeployException(error);
            }
            return files.get(index);
        } catch (IndexOutOfBoundsException ex) {
            ErrorRecord error = CodecUtils.buildCoreErrorWithCause(ResultCode.GENERAL_ERROR, "Error", ex);
            throw new DeployException(error);
        }
    }

    /**
     * Calls updatePluginFile for each entry pending removal and ignores its StateException, so one
     * failure does not stop the rest. It does not lock; every caller already holds the lock.
     */
    private void updateFlagged() {
        Iterator<DeployableFile> iterator = files.iterator();
        while (iterator.hasNext()) {
            DeployableFile entry = iterator.next();
            if (entry.isPendingRemoval()) {
                try {
                    sdk.updatePluginFile(entry);
                } catch (StateException ex) {
                    // Failures are ignored
                }
            }
        }
    }

    /**
     * An entry must match both the type code and the exact key bytes. An entry that reports
     * hasFileName but returns a null name stops the scan at once with FILE_NOT_FOUND, even if a
     * later entry would match. Entries without a name are skipped.
     */
    public DeployableFile findByFileKey(FileKey keyFileKey) throws DeployException {
        synchronized (lock) {
            Iterator<DeployableFile> iterator = files.iterator();
            while (iterator.hasNext()) {
                DeployableFile file = iterator.next();
                if (file.hasFileName()) {
                    FileName fileName = file.getFileName();
                    if (fileName != null) {
                        if ((keyFileKey.getTypeCode() == fileName.getTypeCode()) &&
                                Arrays.equals(keyFileKey.getKeyBytes(), fileName.getNameBytes())) {
                            return file;
                        }
                    } else {
                        ErrorRecord error = CodecUtils.buildCoreError(ResultCode.FILE_NOT_FOUND, "File not found");
                        throw new DeployException(error);
                    }
                }
            }
            ErrorRecord error =
                    CodecUtils.buildCoreError(ResultCode.FILE_NOT_FOUND, "File for filename " + keyFileKey + " not found.");
            throw new DeployException(error);
        }
    }

    /**
     * Entries without a definition id are skipped. A match needs an equal definition number
     * (compared with ==) and keys equal by equals, and the first matching entry is returned.
     */
    public DeployableFile findByDefinitionId(FileDefinitionId definitionId) throws DeployException {
        synchronized (lock) {
            Iterator<DeployableFile> iterator = files.iterator();
            while (iterator.hasNext()) {
                DeployableFile file = iterator.next();
                FileDefinitionId deployableId = file.getDefinitionId();
                if (deployableId != null) {
                    if (definitionId.getDefinitionNumber() == deployableId.getDefinitionNumber()) {
                        if (definitionId.getDefinitionKey().equals(deployableId.getDefinitionKey())) {
                            return file;
                        }
                    }
                }
            }
            ErrorRecord error =
                    CodecUtils.buildCoreError(ResultCode.FILE_NOT_FOUND, "File for file definition identifier " + definitionId +
                    " not found.");
            throw new DeployException(error);
        }
    }

    /**
     * Unlike findByFileKey, entries whose name is null are skipped here rather than ending the
     * search.
     */
    public DeployableFile findByFileName(FileName sought) throws DeployException {
        synchronized (lock) {
            Iterator<DeployableFile> iterator = files.iterator();
            while (iterator.hasNext()) {
                DeployableFile file = iterator.next();
                FileName fileName = file.getFileName();
                if (fileName != null) {
                    if (sought.getTypeCode() == fileName.getTypeCode()) {
                        if (Arrays.equals(sought.getNameBytes(), fileName.getNameBytes())) {
                            return file;
                        }
                    }
                }
            }
            ErrorRecord error = CodecUtils.buildCoreError(ResultCode.FILE_NOT_FOUND, "File for file name " + sought +
                    " not found.");
            throw new DeployException(error);
        }
    }

    /**
     * Reads the SDK's current files, not the local copy. Returns an empty list when no
     * entry is in the state.
     */
    public List<FileSummary> getFilesInState(FileState state) throws DeployException {
        synchronized (lock) {
            try {
                List<DeployableFile> fileList = sdk.getFiles();
                // The local variable below hides the field of the same name, so this method never
                // touches the local list.
                ArrayList<FileSummary> stateFiles = new ArrayList<>(fileList.size());
                Iterator<DeployableFile> files = fileList.iterator();
                while (files.hasNext()) {
                    DeployableFile file = files.next();
                    if (file.getState() == state) {
                        // Each match is converted to a summary, so callers get no access to the
                        // live DeployableFile objects.
                        FileSummary resultFile = FileInfoConverter.toFileSummary(file);
                        stateFiles.add(resultFile);
                    }
                }
                return stateFiles;
            } catch (StateException ex) {
                throw new DeployException(ex.getError());
            }
        }
    }

    /**
     * The state check runs on the argument before the lookup. If the argument fails it, the local
     * entry is not searched and nothing changes.
     */
    public void deployFile(DeployableFile fileParam) throws DeployException {
        synchronized (lock) {
            try {
                validateRemovable(fileParam);
                DeployableFile file = findFile(fileParam);
                // The entry is flagged before updateFlagged runs, so its new state is part of the
                // same plug-in pass.
                file.setDeployed(true);
                updateFlagged();
                // The file goes to the plug-in only while an interface is active.
                if (sdk.isInterfaceActive()) {
                    sdk.updateInterfaceFile(file);
                }
            } catch (StateException ex) {
                throw new DeployException(ex.getError());
            }
        }
    }

    /**
     * Setting a default clears it on the other entries, which leaves one global default, or one
     * per project. Clearing a default changes only the matched entry.
     */
    public void setDefault(DeployableFile fileParam, DefaultScope scope, boolean deploySet) throws DeployException {
        synchronized (lock) {
            validateRemovable(fileParam);
            if (deploySet) {
                switch (scope) {
                    case GLOBAL_DEFAULT: {
                        // Goes through every entry instead of using findFile. If fileParam is not
                        // in the list, no entry becomes the default but the old global default is
                        // still cleared.
                        Iterator<DeployableFile> iterator = files.iterator();
                        while (iterator.hasNext()) {
                            DeployableFile file = iterator.next();
                            if (file.equals(fileParam)) {
                                file.setGlobalDefault(true);
                            } else {
                                if (file.isGlobalDefault()) {
                                    file.setGlobalDefault(false);
                                }
                            }
                        }
                    } break;
                    case PROJECT_DEFAULT: {
                        Iterator<DeployableFile> iterator = files.iterator();
                        while (iterator.hasNext()) {
                            DeployableFile file = iterator.next();
                            if (file.equals(fileParam)) {
                                file.setProjectDefault(true);
                            } else {
                                // Only files of the same project lose their project default flag
                                if (file.getProjectId() == fileParam.getProjectId()) {
                                    file.setProjectDefault(false);
                                }
                            }
                        }
                    } break;
                }
            } else {
                // Clearing a default requires the file to exist; a missing file throws
                // FILE_NOT_FOUND here.
                DeployableFile file = findFile(fileParam);
                switch (scope) {
                    case GLOBAL_DEFAULT: {
                        file.setGlobalDefault(false);
                    } break;
                    case PROJECT_DEFAULT: {
                        file.setProjectDefault(false);
                    } break;
                }
            }

            // Runs for both branches so that default changes on entries pending removal reach the
            // plug-in.
            updateFlagged();
        }
    }

    /**
     * With force set to true, the state check is skipped, so any state can be undeployed. findFile
     * still throws if the file is not in the list.
     */
    public void undeployFile(DeployableFile fileParam, boolean force) throws DeployException {
        synchronized (lock) {
            try {
                if (!force) {
                    validateStateForUpdate(fileParam);
                }
                DeployableFile file = findFile(fileParam);
                file.setDeployed(false);
                updateFlagged();
                if (sdk.isInterfaceActive()) {
                    sdk.updateInterfaceFile(file);
                }
            } catch (StateException ex) {
                throw new DeployException(ex.getError());
            }
        }
    }

    /**
     * Adds a new request or merges it into the matching entry, then syncs the SDK according
     * to the entry's state. States without a case get no per-state action.
     */
    public void addFile(FileRequest infoParam) throws DeployException {
        synchronized (lock) {
            try {
                // Conversion errors from the request come out as FileException and are rethrown
                // below as DeployException.
                DeployableFile deployableFile = DeployableFile.fromRequest(infoParam);
                // Filter target plugins
                if (deployableFile.getPluginType() != PluginType.PL1) {
                    ErrorRecord error = CodecUtils.buildCoreError(ResultCode.WRONG_PARAMETER, "Invalid Target Plugin " + deployableFile.getPluginType());
                    throw new DeployException(error);
                }
                DeployableFile existing;
                boolean existingFound = false;
                // A new file is stored before it joins the list.
                if (!files.contains(deployableFile)) {
                    // If storing throws StateException, the add fails and the file never joins the
                    // list.
                    sdk.storeFile(deployableFile);
                    files.add(deployableFile);
                    existing = deployableFile;
                } else {
                    existing = findFile(deployableFile);
                    existingFound = true;
                }
                // An existing entry takes the request's values through mergeFrom. Only a file that
                // was just added is flagged, so the cases below undeploy an existing entry only if
                // it was flagged earlier.
                if (existingFound)
                    existing.mergeFrom(deployableFile);
                else // New file request that was added to the files list
                    deployableFile.setFlagged(true);

                // The switch reads the state after the merge, so a request can move an existing
                // entry into remove_in_progress or removed.
                switch (existing.getState()) {
                    case deployed: {
                        if (existing.isHidden()) {
                            existing.setHidden(false);
                        }
                    } break;
                    case remove_in_progress: {
                        // The entry is reset first; it is undeployed only if it is flagged.
                        sdk.resetFile(existing);
                        if (existing.isFlagged()) {
                            sdk.undeployFile(existing, true);
                        }
                    } break;
                    case removed: {
                        if (existing.isFlagged()) {
                            sdk.undeployFile(existing, true);
                        }
                        // A removed file is removed from storage and then dropped from the local
                        // list. Because equals holds between request and entry, the lookup finds
                        // the stored entry.
                        sdk.removeStoredFile(existing);
                        // Remove removed file from the files list
                        int index = files.indexOf(deployableFile);
                        // Uses the request object for the lookup. A new request in the removed
                        // state is stored, added and then dropped again within this call.
                        files.remove(index);
                    } break;
                }
                // A removed entry has already left storage, so it is not stored again.
                if ((existing.getState() != FileState.removed) && existing.needsUpdate()) {
                    sdk.storeFile(existing);
                }
                // Listeners are told about a change even for a removed entry, as long as
                // needsUpdate is true.
                if (existing.needsUpdate()) {
                    sdk.onFileChanged(existing);
                }
            } catch (FileException ex) {
                throw new DeployException(ex.getError());
            } catch (StateException ex) {
                throw new DeployException(ex.getError());
            }
        }
    }

    /**
     * Returns a new list holding the live entries, so callers can change an entry's flags outside
     * the lock. Both isVisible and not hidden are required.
     */
    public List<DeployableFile> getVisibleFiles() {
        synchronized (lock) {
            ArrayList<DeployableFile> visibleFiles = new ArrayList<>(files.size());
            Iterator<DeployableFile> iterator = files.iterator();
            while (iterator.hasNext()) {
                DeployableFile deployableFile = iterator.next();
                if (deployableFile.isVisible() && !deployableFile.isHidden()) {
                    visibleFiles.add(deployableFile);
                }
            }
            return visibleFiles;
        }
    }

    /**
     * If any single entry fails to convert, the whole call fails and no partial list is returned.
     */
    public List<FileInfo> getFileInfos() throws DeployException {
        // Getting FileInfo objects
        synchronized (lock) {
            ArrayList<FileInfo> list = new ArrayList<>(files.size());
            try {
                Iterator<DeployableFile> iterator = files.iterator();
                while (iterator.hasNext()) {
                    DeployableFile aFile = iterator.next();
                    FileInfo info = DeployableFile.toFileInfo(aFile);
                    list.add(info);
                }
                return list;
            } catch (FileException ex) {
                throw new DeployException(ex.getError());
            }
        }
    }

    /**
     * Hiding stores the file and keeps it in the local list. It stays out of
     * getVisibleFiles.
     */
    public void hideFile(DeployableFile deployableFile) throws DeployException {
        // The entry is stored again, but onFileChanged is not called and the interface is not
        // updated.
        synchronized (lock) {
            try {
                DeployableFile file = findFile(deployableFile);
                file.setHidden(true);

                sdk.storeFile(file);
            } catch (StateException ex) {
                throw new DeployException(ex.getError());
            }
        }
    }

    /**
     * The old list is replaced only after loading succeeds; when it fails, the previous entries
     * are kept.
     */
    public void reloadFiles() throws DeployException {
        synchronized (lock) {
            try {
                ArrayList<DeployableFile> list = sdk.loadStoredFiles();
                files = list;
            } catch (StateException ex) {
                throw new DeployException(ex.getError());
            }
        }
    }

    /**
     * Clears only the in-memory list; a later reloadFiles brings the stored entries back.
     */
    public void clear() {
        clearFiles();
    }

    /**
     * The list is a copy, but the entries in it are shared with this manager.
     */
    public List<DeployableFile> getFiles() throws DeployException {
        synchronized (lock) {
            return new ArrayList<>(this.files);
        }
    }

    /**
     * Runs without the lock and does not check that the target is in the list. The reset applies
     * to the object passed in.
     */
    public void resetFile(DeployableFile target) throws DeployException {
        target.reset();
    }
}
