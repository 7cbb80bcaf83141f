/*
 * Loads every track of an MP4 source into a Movie using the ISO box parser. Each track box becomes
 * a plain track, or an encrypted one when its protection scheme is cenc or cbc1. The movie
 * header's transformation matrix is then copied onto the Movie.
 */
package app.mp4;

import com.coremedia.iso.boxes.SchemeTypeBox;
import com.coremedia.iso.boxes.TrackBox;

import java.io.File;
import java.io.IOException;

import com.coremedia.iso.IsoFile;
import com.googlecode.mp4parser.DataSource;
import com.googlecode.mp4parser.FileDataSourceImpl;
import com.googlecode.mp4parser.authoring.CencMp4TrackImplImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Mp4TrackImpl;
import com.googlecode.mp4parser.util.Path;

public class Mp4TrackLoader {
  public static Movie buildTrackList(DataSource source) throws IOException {
    final IsoFile mp4File = new IsoFile(source);
    Movie trackList = new Movie();
    for (TrackBox trackBox : mp4File.getMovieBox().getBoxes(TrackBox.class)) {
      // The path walks from the track through the sample description to the protection scheme box.
      // It yields null when any of those boxes is absent, and such a track is loaded unencrypted.
      final SchemeTypeBox schm = (SchemeTypeBox) Path.getPath(trackBox, "mdia[0]/minf[0]/stbl[0]/stsd[0]/enc.[0]/sinf[0]/schm[0]");
      // Tracks protected with the cenc or cbc1 scheme are loaded as encrypted tracks.
      if (schm != null && (schm.getSchemeType().equals("cenc") || schm.getSchemeType().equals("cbc1"))) {
        // Each track is named after the source's string form with its track id in brackets, so
        // track 2 ends in "[2]".
        trackList.addTrack(new CencMp4TrackImplImpl(source.toString() + "[" + trackBox.getTrackHeaderBox().getTrackId() + "]", trackBox));
      } else {
        trackList.addTrack(new Mp4TrackImpl(source.toString() + "[" + trackBox.getTrackHeaderBox().getTrackId() + "]", trackBox));
      }
    }
    trackList.setMatrix(mp4File.getMovieBox().getMovieHeaderBox().getMatrix());
    return trackList;
  }

  /**
   * Wraps the file at the given path as a file data source and parses it the same way.
   */
  public static Movie buildTrackListFromFile(String fileInMp4) throws IOException {
    return buildTrackList(new FileDataSourceImpl(new File(fileInMp4)));
  }
}
