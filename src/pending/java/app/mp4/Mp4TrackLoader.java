package app.mp4;

import com.coremedia.iso.boxes.SchemeTypeBox;
import com.coremedia.iso.boxes.TrackBox;

import java.io.File;
import java.io.IOException;

import boxutil.BoxPath;
import mp4file.Mp4File;
import tracks.EncryptedTrack;
import tracks.PlainTrack;
import tracks.TrackList;

public class Mp4TrackLoader {
  public static TrackList buildTrackList(com.googlecode.mp4parser.a_2 source) throws IOException {
    final Mp4File mp4File = new Mp4File(source);
    TrackList trackList = new TrackList();
    for (TrackBox trackBox : mp4File.getMovieBox().getBoxes(TrackBox.class)) {
      // A null result means the track has no scheme box at this path, so it loads as a plain
      // track.
      final SchemeTypeBox schm = (SchemeTypeBox) BoxPath.find(trackBox, "mdia[0]/minf[0]/stbl[0]/stsd[0]/enc.[0]/sinf[0]/schm[0]");
      // Tracks protected with the cenc or cbc1 scheme are loaded as encrypted tracks.
      if (schm != null && (schm.getSchemeType().equals("cenc") || schm.getSchemeType().equals("cbc1"))) {
        // Each track is named after the source plus its track id in brackets, e.g. source "movie"
        // and track id 2 give "movie[2]".
        trackList.addTrack(new EncryptedTrack(source.toString() + "[" + trackBox.getTrackHeaderBox().getTrackId() + "]", trackBox));
      } else {
        trackList.addTrack(new PlainTrack(source.toString() + "[" + trackBox.getTrackHeaderBox().getTrackId() + "]", trackBox));
      }
    }
    // One matrix from the movie header applies to the whole list, not per track.
    trackList.setMatrix(mp4File.getMovieBox().getMovieHeaderBox().getMatrix());
    return trackList;
  }

  public static TrackList buildTrackListFromFile(String fileInMp4) throws IOException {
    return buildTrackList(new com.googlecode.mp4parser.b_2(new File(fileInMp4)));
  }
}
